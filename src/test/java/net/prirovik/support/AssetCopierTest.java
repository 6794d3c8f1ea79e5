/*
 * Checks that AssetCopier.copyAsset writes the named asset into the app's files folder byte for
 * byte, compared with the assets/oneFrame.mp4 file read from the working directory.
 */
package net.prirovik.support;

import static org.junit.Assert.assertArrayEquals;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssetCopierTest {

    @Test
    public void copiesTheAssetsBytes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File copy = new File(context.getFilesDir(), "oneFrame.mp4");
        AssetCopier.copyAsset("oneFrame.mp4", copy, context.getAssets());
        assertArrayEquals(Files.readAllBytes(new File("assets/oneFrame.mp4").toPath()),
                Files.readAllBytes(copy.toPath()));
    }
}
