package net.prirovik.support;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies files bundled in the app's assets to the file system.
 */
public class AssetCopier {

    /**
     * Writes the asset name to file, replacing what the file held.
     */
    public static void copyAsset(String name, File file, AssetManager assets) throws IOException {
        InputStream in = assets.open(name);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
