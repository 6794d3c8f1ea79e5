package net.prirovik.videoeditor.natives;

import com.brilano.video.medialib.AudioGluer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Stands in for AudioGluer's native glue (libzenffmpeg/libmediaapi): ffmpeg joins the inputs'
 * audio in order into one AAC track, each part as long as its file (padded or cut), silence for a
 * file without audio, so the parts line up with the files' frames.
 */
@Implements(AudioGluer.class)
public class ShadowAudioGluer {

    @Implementation
    protected int glue(String out, String[] inputs) {
        List<String> args = new ArrayList<>();
        StringBuilder filter = new StringBuilder();
        StringBuilder parts = new StringBuilder();
        for (int i = 0; i < inputs.length; i++) {
            Map<String, String> probe = Ffmpeg.probe(inputs[i]);
            if (probe == null) {
                return -1;
            }
            args.add("-i");
            args.add(inputs[i]);
            String source = probe.containsKey("audio") ? "[" + i + ":a:0]apad," : "anullsrc,";
            filter.append(source).append("aformat=sample_rates=44100:channel_layouts=stereo,")
                    .append("atrim=duration=").append(Ffmpeg.seconds(Ffmpeg.duration(probe)))
                    .append(",asetpts=PTS-STARTPTS[a").append(i).append("];");
            parts.append("[a").append(i).append(']');
        }
        filter.append(parts).append("concat=n=").append(inputs.length).append(":v=0:a=1[out]");
        args.addAll(Arrays.asList("-filter_complex", filter.toString(), "-map", "[out]",
                "-c:a", "aac", "-f", "mp4", out));
        return Ffmpeg.run(args);
    }
}
