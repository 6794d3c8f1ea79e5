package net.prirovik.videoeditor.host;

import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for the device's media host under Robolectric, which leaves it empty: install(folder)
 * puts the MediaStore provider over a folder of media files and lets MediaPlayer open any media
 * file, with its duration from ffprobe (ShadowMediaPlayer refuses a source it knows nothing of),
 * reporting calls in the wrong state as a device does.
 * The frame retriever and the RenderScript blur are shadows listed in robolectric.properties.
 */
public final class HostMedia {
    private HostMedia() {
    }

    /**
     * Called by each test (Robolectric resets these registrations after every test) and the start.
     * Also mounts the external storage, where the app keeps its thumbnails and saves.
     */
    public static MediaFolderProvider install(File folder) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaFolderProvider provider = new MediaFolderProvider(folder);
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        provider.attachInfo(RuntimeEnvironment.getApplication(), info);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, provider);
        // Media info added with ShadowMediaPlayer.addMediaInfo still comes first.
        ShadowMediaPlayer.setMediaInfoProvider(HostMedia::mediaInfo);
        // A call in the wrong state is reported as the device's player does, not thrown.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(
                ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        return provider;
    }

    /**
     * The media info of a file path set as data source. A file that is missing or not media is
     * refused with an IOException, as the device's player does.
     */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String path = ReflectionHelpers.getField(source, "dataSource");
        String seconds = new File(path).isFile() ? probe(new File(path), null, "format=duration")
                : null;
        if (seconds == null || seconds.isEmpty() || seconds.equals("N/A")) {
            HostMedia.<RuntimeException>sneakyThrow(new IOException("Cannot play " + path));
        }
        // Prepared at once: prepare() returns prepared, prepareAsync() posts onPrepared.
        return new ShadowMediaPlayer.MediaInfo(
                (int) Math.round(Double.parseDouble(seconds) * 1000), 0);
    }

    /** Throws a checked exception through the provider interface, which declares none. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /** ffprobe's value of one entry, e.g. probe(f, "v:0", "stream=width"); null if unreadable. */
    static String probe(File file, String stream, String entry) {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffprobe", "-v", "error"));
        if (stream != null) {
            cmd.addAll(Arrays.asList("-select_streams", stream));
        }
        cmd.addAll(Arrays.asList("-show_entries", entry, "-of", "default=nw=1:nk=1",
                file.getPath()));
        String out = run(cmd);
        return out == null ? null : out.trim();
    }

    /** Runs a command; its output, or null when it fails. */
    static String run(List<String> cmd) {
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = p.getInputStream()) {
                in.transferTo(out);
            }
            return p.waitFor() == 0 ? out.toString() : null;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
