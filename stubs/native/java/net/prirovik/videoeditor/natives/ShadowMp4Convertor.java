package net.prirovik.videoeditor.natives;

import com.brilano.video.medialib.Mp4Convertor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for Mp4Convertor's native converter (libzenffmpeg/libmediaapi): ffmpeg re-encodes
 * src to an H.264/AAC MP4, upright, cut to timeLimit seconds when that is positive.
 */
@Implements(Mp4Convertor.class)
public class ShadowMp4Convertor {

    @Implementation
    public int convert(String src, String dest, int option, double timeLimit) {
        List<String> args = new ArrayList<>(Arrays.asList("-i", src));
        if (timeLimit > 0) {
            args.addAll(Arrays.asList("-t", Ffmpeg.seconds(timeLimit)));
        }
        args.addAll(Arrays.asList("-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac",
                "-movflags", "+faststart", "-f", "mp4", dest));
        return Ffmpeg.run(args);
    }
}
