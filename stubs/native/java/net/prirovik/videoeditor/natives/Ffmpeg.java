package net.prirovik.videoeditor.natives;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Runs Debian's ffmpeg and ffprobe for the shadows that stand in for the native media library
 * (libzenffmpeg, libmediaapi).
 */
final class Ffmpeg {
    private Ffmpeg() {
    }

    /** Runs ffmpeg with these arguments; 0 when it succeeds, else minus its exit code. */
    static int run(List<String> args) {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-nostdin",
                "-v", "error"));
        cmd.addAll(args);
        try {
            Process p = new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            int code = p.waitFor();
            return code == 0 ? 0 : -Math.abs(code);
        } catch (IOException | InterruptedException e) {
            return -1;
        }
    }

    /**
     * The first video stream's entries (width, height, avg_frame_rate, duration, rotation), with
     * "audio" set when the file has an audio stream and "format_duration" the file's length in
     * seconds. Null when ffprobe can't read the file.
     */
    static Map<String, String> probe(String path) {
        String out;
        try {
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                    "stream=codec_type,width,height,avg_frame_rate,r_frame_rate,duration"
                            + ":stream_side_data=rotation:format=duration",
                    "-of", "compact", path).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = p.getInputStream()) {
                in.transferTo(bytes);
            }
            if (p.waitFor() != 0) {
                return null;
            }
            out = bytes.toString();
        } catch (IOException | InterruptedException e) {
            return null;
        }
        Map<String, String> video = null;
        boolean audio = false;
        String formatDuration = null;
        for (String line : out.split("\n")) {
            Map<String, String> entries = new HashMap<>();
            for (String field : line.split("\\|")) {
                int eq = field.indexOf('=');
                if (eq > 0) {
                    entries.put(field.substring(0, eq), field.substring(eq + 1));
                }
            }
            if (line.startsWith("format|")) {
                formatDuration = entries.get("duration");
            } else if ("audio".equals(entries.get("codec_type"))) {
                audio = true;
            } else if ("video".equals(entries.get("codec_type")) && video == null) {
                video = entries;
            }
        }
        if (video == null) {
            return null;
        }
        if (audio) {
            video.put("audio", "1");
        }
        video.put("format_duration", formatDuration);
        return video;
    }

    /** Seconds as ffmpeg reads them (never in exponent form). */
    static String seconds(double value) {
        return String.format(Locale.ROOT, "%.6f", value);
    }

    /** The video's length in seconds: its video stream's, else the file's; 0 when unknown. */
    static double duration(Map<String, String> info) {
        double seconds = number(info.get("duration"));
        return seconds > 0 ? seconds : number(info.get("format_duration"));
    }

    /**
     * The rotate tag, clockwise: 0, 90, 180 or 270. ffprobe gives the display matrix's rotation
     * counter-clockwise (-90 for a video a device shows turned 90 degrees clockwise).
     */
    static int rotation(Map<String, String> info) {
        return ((-(int) number(info.get("rotation")) % 360) + 360) % 360;
    }

    /** A number, or a fraction such as 30000/1001; 0 when absent or not a number. */
    static double number(String value) {
        if (value == null) {
            return 0;
        }
        try {
            int slash = value.indexOf('/');
            if (slash < 0) {
                return Double.parseDouble(value);
            }
            double den = Double.parseDouble(value.substring(slash + 1));
            return den == 0 ? 0 : Double.parseDouble(value.substring(0, slash)) / den;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
