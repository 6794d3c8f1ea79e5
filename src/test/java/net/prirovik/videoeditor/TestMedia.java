package net.prirovik.videoeditor;

import android.database.Cursor;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Test media made with Debian's ffmpeg, and read back with ffprobe. */
public final class TestMedia {
    private TestMedia() {
    }

    /** A testsrc clip (moving colour pattern), H.264, with a sine tone when audio is set. */
    public static File clip(File dir, String name, double seconds, int width, int height,
            int rotate, boolean audio) {
        File out = new File(dir, name);
        out.getParentFile().mkdirs();
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-v", "error",
                "-f", "lavfi", "-i", "testsrc=size=" + width + "x" + height + ":rate=30"));
        if (audio) {
            cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=440"));
        }
        cmd.addAll(Arrays.asList("-t", String.valueOf(seconds), "-pix_fmt", "yuv420p",
                "-c:v", "libx264"));
        if (audio) {
            cmd.addAll(Arrays.asList("-c:a", "aac"));
        }
        cmd.add(out.getPath());
        run(cmd);
        if (rotate != 0) {
            // ffmpeg 5.1 writes the rotate tag only when it copies the stream, and counts it
            // counter-clockwise; devices (and ffmpeg's own autorotate) turn clockwise.
            File tagged = new File(dir, name + ".rotated.mp4");
            run(Arrays.asList("ffmpeg", "-y", "-v", "error", "-i", out.getPath(), "-c", "copy",
                    "-metadata:s:v", "rotate=" + (360 - rotate) % 360, tagged.getPath()));
            tagged.renameTo(out);
        }
        return out;
    }

    /** A solid-colour PNG photo. */
    public static File photo(File dir, String name, String color, int width, int height) {
        File out = new File(dir, name);
        out.getParentFile().mkdirs();
        run(Arrays.asList("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i",
                "color=c=" + color + ":s=" + width + "x" + height, "-frames:v", "1",
                out.getPath()));
        return out;
    }

    /** ffprobe's value of one entry, e.g. probe(f, "v:0", "stream=width"); "" when absent. */
    public static String probe(File file, String stream, String entry) {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffprobe", "-v", "error"));
        if (stream != null) {
            cmd.addAll(Arrays.asList("-select_streams", stream));
        }
        cmd.addAll(Arrays.asList("-show_entries", entry, "-of", "default=nw=1:nk=1",
                file.getPath()));
        return run(cmd).trim();
    }

    /** The file's length in seconds. */
    public static double duration(File file) {
        return Double.parseDouble(probe(file, null, "format=duration"));
    }

    /** Whether MediaStore's video collection, which the launcher lists, holds the file. */
    public static boolean listedAsVideo(File file) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.MediaColumns.DATA + "=?", new String[] { file.getPath() }, null)) {
            return c != null && c.moveToFirst();
        }
    }

    public static String run(List<String> cmd) {
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = p.getInputStream()) {
                in.transferTo(out);
            }
            if (p.waitFor() != 0) {
                throw new IllegalStateException(cmd + ": " + out);
            }
            return out.toString();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
