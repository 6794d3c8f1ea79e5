/*
 * Resolves folders under the public DCIM directory on external storage, rooted at MusicVideo with
 * optional subfolders, creating them and marking them with a .nomedia file. Thumbnail paths are
 * built inside its recordThumb subfolder. Any lookup through getOrCreateDir throws VideoException
 * when external storage is not mounted.
 */
package com.prirovik.videos.util;

import android.os.Environment;
import android.text.TextUtils;

import com.prirovik.videos.exception.VideoException;

import java.io.File;
import java.io.IOException;

public class StorageUtils {

    public static void createNoMediaFile(File dir) {
        try {
            // A .nomedia file keeps the media scanner from indexing the folder, so thumbnails stay
            // out of galleries.
            File noMedia = new File(dir, ".nomedia");
            // Returns false without error when the file already exists, so repeated calls leave it
            // as it is.
            noMedia.createNewFile();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getThumbDir() {
        File output = getOrCreateDir("recordThumb");
        return output.getAbsolutePath();
    }

    public static String getThumbPath(String videoPath) {
        String dir = getThumbDir();
        // Named after the whole path, so equal file names in other folders get their own. For
        // example, /sdcard/Movies/clip.mp4 becomes recordThumb/_sdcard_Movies_clip.mp4.jpg.
        File file = new File(dir, videoPath.replace(File.separatorChar, '_') + ".jpg");
        return file.getAbsolutePath();
    }

    public static File getOrCreateDir(String... names) {
        File output;

        boolean hasSDCard = TextUtils.equals(Environment.getExternalStorageState(), Environment.MEDIA_MOUNTED);
        if (!hasSDCard) {
            throw new VideoException("sdcard not ready.");
        }

        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        output = new File(dir, "MusicVideo");

        if (names != null) {
            for (int i = 0; i < names.length; ++i) {
                // Empty names are skipped, so getOrCreateDir("", "x") resolves to MusicVideo/x.
                if (TextUtils.isEmpty(names[i])) continue;
                output = new File(output, names[i]);
                output.mkdirs();
            }
        }

        output.mkdirs();

        // Called with no arguments, names is an empty array, so MusicVideo itself gets the
        // .nomedia file; only an explicit null skips it.
        if (names != null) {
            createNoMediaFile(output);
        }

        return output;
    }
}
