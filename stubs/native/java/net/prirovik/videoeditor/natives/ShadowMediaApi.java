package net.prirovik.videoeditor.natives;

import com.brilano.video.medialib.MediaApi;
import com.brilano.video.medialib.MediaInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Stands in for MediaApi's natives (libzenffmpeg/libmediaapi): media info from ffprobe, the first
 * frame as a JPEG thumbnail, and merging one file's video stream with another's audio, with
 * ffmpeg.
 */
@Implements(MediaApi.class)
public class ShadowMediaApi {

    @Implementation
    protected int getMediaInfo(String path, MediaInfo info) {
        Map<String, String> probe = Ffmpeg.probe(path);
        if (probe == null) {
            return -1;
        }
        ReflectionHelpers.setField(info, "width", (int) Ffmpeg.number(probe.get("width")));
        ReflectionHelpers.setField(info, "height", (int) Ffmpeg.number(probe.get("height")));
        ReflectionHelpers.setField(info, "rotate", Ffmpeg.rotation(probe));
        double fps = Ffmpeg.number(probe.get("avg_frame_rate"));
        if (fps <= 0) {
            fps = Ffmpeg.number(probe.get("r_frame_rate"));
        }
        ReflectionHelpers.setField(info, "fps", (int) Math.round(fps));
        ReflectionHelpers.setField(info, "hasAudio", probe.containsKey("audio"));
        return 0;
    }

    /** The first frame, upright as shown. */
    @Implementation
    protected int saveThumb(String path, String thumbPath) {
        return Ffmpeg.run(Arrays.asList("-i", path, "-frames:v", "1", "-f", "image2",
                "-c:v", "mjpeg", thumbPath));
    }

    /**
     * The video stream of video, copied, with audioSource's first audio stream from audioStart
     * seconds as AAC, for the video's length. Without audio there, the video alone.
     */
    @Implementation
    protected int merge(String video, String audioSource, String out, int option,
            double audioStart) {
        Map<String, String> probe = Ffmpeg.probe(video);
        if (probe == null) {
            return -1;
        }
        List<String> args = new ArrayList<>(Arrays.asList("-i", video));
        if (audioStart > 0) {
            args.addAll(Arrays.asList("-ss", Ffmpeg.seconds(audioStart)));
        }
        args.addAll(Arrays.asList("-i", audioSource, "-map", "0:v:0", "-map", "1:a:0?",
                "-c:v", "copy", "-c:a", "aac", "-t", Ffmpeg.seconds(Ffmpeg.duration(probe)),
                "-movflags", "+faststart", "-f", "mp4", out));
        return Ffmpeg.run(args);
    }
}
