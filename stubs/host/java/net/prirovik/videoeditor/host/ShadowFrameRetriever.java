package net.prirovik.videoeditor.host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Stands in for the device's frame decoder behind MediaMetadataRetriever (and so
 * ThumbnailUtils.createVideoThumbnail) for a file path or an open file: metadata from ffprobe, frames decoded
 * with ffmpeg (shown upright, as the device does). What a test adds to
 * ShadowMediaMetadataRetriever still comes first.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowFrameRetriever extends ShadowMediaMetadataRetriever {
    private File file;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        super.setDataSource(path);
        file = new File(path);
    }

    /** An open file (Glide's video thumbnails): the file is found from its descriptor. */
    @Implementation
    @Override
    protected void setDataSource(FileDescriptor fd, long offset, long length) {
        super.setDataSource(fd, offset, length);
        try {
            int number = ReflectionHelpers.getField(fd, "fd");
            file = Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number)).toFile();
        } catch (IOException | RuntimeException e) {
            file = null;
        }
    }

    @Implementation
    @Override
    protected String extractMetadata(int keyCode) {
        String value = super.extractMetadata(keyCode);
        if (value != null || file == null) {
            return value;
        }
        switch (keyCode) {
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                return HostMedia.probe(file, "v:0", "stream=width");
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                return HostMedia.probe(file, "v:0", "stream=height");
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                String seconds = HostMedia.probe(file, null, "format=duration");
                return seconds == null ? null
                        : String.valueOf(Math.round(Double.parseDouble(seconds) * 1000));
            default:
                return null;
        }
    }

    /** Also serves getFrameAtTime() and getFrameAtTime(timeUs, option, params). */
    @Implementation
    @Override
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        Bitmap frame = super.getFrameAtTime(timeUs, option);
        return frame != null || file == null ? frame : decode(timeUs, null);
    }

    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight,
            MediaMetadataRetriever.BitmapParams params) {
        Bitmap frame = super.getScaledFrameAtTime(timeUs, option, dstWidth, dstHeight);
        return frame != null || file == null ? frame : decode(timeUs,
                "scale=" + dstWidth + ":" + dstHeight + ":force_original_aspect_ratio=decrease");
    }

    /** The frame shown at timeUs (the first one for a negative time); null if there is none. */
    private Bitmap decode(long timeUs, String filter) {
        File png = null;
        try {
            png = File.createTempFile("frame", ".png");
            List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-nostdin", "-v", "error",
                    "-ss", String.format(Locale.ROOT, "%.6f", Math.max(timeUs, 0) / 1e6),
                    "-i", file.getPath(), "-frames:v", "1"));
            if (filter != null) {
                cmd.addAll(Arrays.asList("-vf", filter));
            }
            cmd.addAll(Arrays.asList("-c:v", "png", "-f", "image2", png.getPath()));
            if (HostMedia.run(cmd) == null || png.length() == 0) {
                return null;
            }
            // decodeFile would need java.io opened to Robolectric's file descriptor interceptor.
            byte[] bytes = Files.readAllBytes(png.toPath());
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IOException e) {
            return null;
        } finally {
            if (png != null) {
                png.delete();
            }
        }
    }
}
