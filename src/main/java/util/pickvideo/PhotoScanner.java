/*
 * Lists the images in the device's external MediaStore as Photo objects, newest added first, each
 * tagged with the name of its parent directory.
 */
package util.pickvideo;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;

public class PhotoScanner {

    public ArrayList<Photo> scanPhotos(Context ctx) {
        ArrayList<Photo> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            String[] projection = { MediaStore.Images.Media.DATA };
            cursor = ctx.getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                    MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
            if (cursor == null) {
                return result;
            }

            if (cursor.moveToFirst()) {
                do {
                    String fullPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    // Entries with an empty path, a missing file or a missing parent directory are
                    // skipped.
                    if( !TextUtils.isEmpty(fullPath) ){
                        File file = new File(fullPath);
                        if( file.exists() ){
                            File parent = file.getParentFile();
                            if( parent != null && parent.exists() ){
                                // Only the directory's short name is kept, so directories with the
                                // same name in different places end up in one folder group.
                                result.add(new Photo().setPath(fullPath).setFolder(parent.getName()));
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Any failure is printed and the photos collected so far are returned; the cursor is
            // still closed in finally.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }
}
