package net.prirovik.videoeditor.start;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.prirovik.videos.MainActivity;
import com.prirovik.videos.R;
import com.prirovik.videos.adapter.FolderVideoAdapter;
import com.prirovik.videos.model.VideoItem;

import net.prirovik.videoeditor.host.HostMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The app's start: launches the launcher activity in its host (Robolectric, with the host
 * stand-ins over a folder of media files), prints the folders and videos its screen lists and
 * saves a PNG of its window. The folder and the PNG's path come as the system properties
 * media.dir and png. Run on its own with surefire's -Dtest=StartApp; its name keeps it out of the
 * default test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        File folder = new File(System.getProperty("media.dir"));
        File png = new File(System.getProperty("png", "start.png")).getAbsoluteFile();
        HostMedia.install(folder);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The scan runs on an AsyncTask and Glide loads the thumbnails on its own threads: the
        // main looper runs until the list is shown and the cells on screen have their pictures.
        View loading = activity.findViewById(R.id.main_loading);
        GridView grid = activity.findViewById(R.id.main_video_grid);
        for (int i = 0; i < 400 && (loading.getVisibility() == View.VISIBLE || !loaded(grid)); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }

        System.out.println("Media folder: " + folder.getAbsolutePath());
        FolderVideoAdapter adapter = ReflectionHelpers.getField(activity, "adapter");
        if (adapter.getCount() == 0) {
            System.out.println("No videos.");
        }
        String folderName = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            VideoItem video = adapter.getVideo(i);
            if (!video.getFolderName().equals(folderName)) {
                folderName = video.getFolderName();
                System.out.println("[" + folderName + "]");
            }
            System.out.println("  " + video.getPath());
        }

        View window = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    /** Whether every video cell on screen shows its thumbnail. */
    private static boolean loaded(GridView grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            ImageView image = grid.getChildAt(i).findViewById(R.id.image);
            if (image != null && image.getDrawable() == null) {
                return false;
            }
        }
        return true;
    }
}
