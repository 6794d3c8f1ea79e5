/*
 * Queries the media store for videos, newest first, and keeps readable, non-empty files whose
 * display name ends in .mp4, grouped by the name of their containing folder. The app's own folder
 * comes first, then Camera, then other folders in the order their first video is met, and the
 * result concatenates the folders in that order. Each item gets a folder index matching that
 * order, a position within its folder, a header icon chosen by folder name, and a thumbnail path
 * created on demand.
 */
package com.prirovik.videos.data;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.prirovik.videos.R;
import com.prirovik.videos.model.VideoItem;
import com.prirovik.videos.util.StorageUtils;
import com.brilano.video.medialib.MediaApi;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class VideoScanner {

    /**
     * Scans all local mp4 videos, grouped by their parent folder.
     */
    public ArrayList<VideoItem> scan(Context context) {
        HashMap<String, ArrayList<VideoItem>> folderVideos = new HashMap<>();
        ArrayList<String> folders = new ArrayList<String>();

        // The app name doubles as the folder name of its own recordings.
        String appFolder = context.getString(R.string.app_name);

        // Seeded so these two folders always get indices 0 and 1; if they stay empty they add
        // nothing to the result.
        folderVideos.put(appFolder, new ArrayList<VideoItem>());
        folderVideos.put("Camera", new ArrayList<VideoItem>());
        folders.add(appFolder);
        folders.add("Camera");

        String[] projections = new String[] {
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DATE_ADDED,
        };

        Cursor cur = null;

        // A VideoException thrown by thumbnail storage when external storage is not mounted also
        // ends the loop here.
        try {
            cur = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    projections, null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
            // With a null cursor the seeded folders stay empty and an empty list is returned.
            if (cur != null) {
                while (cur.moveToNext()) {
                    String path = cur.getString(cur.getColumnIndex(MediaStore.Video.Media.DATA));

                    if (TextUtils.isEmpty(path)) continue;
                    File videoFile = new File(path);
                    // Entries whose files are gone, unreadable or empty are skipped.
                    if (!videoFile.exists()) continue;
                    if (!videoFile.canRead()) continue;
                    if (videoFile.length() <= 0) continue;

                    String displayName = cur.getString(cur.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                    if (!isVideoFile(displayName)) continue;

                    VideoItem item = new VideoItem();
                    item.setPath(path);
                    // The thumbnail is generated synchronously on the calling thread, for each
                    // kept video.
                    item.setThumbPath(ensureThumbnail(item));

                    File parent = videoFile.getParentFile();
                    // Only the last path segment is used, so same-named folders in different
                    // locations share one group.
                    String folderName = parent.getName();

                    ArrayList<VideoItem> videos = folderVideos.get(folderName);
                    if (videos == null) {
                        folderVideos.put(folderName, new ArrayList<VideoItem>());
                        videos = folderVideos.get(folderName);
                        folders.add(folderName);
                    }

                    // This is the folder's size before adding, so the first video in a folder gets
                    // 0.
                    item.setPosition(videos.size());
                    // Matches the folder's place in folders. For example, the first folder met
                    // after the two seeded ones gets index 2.
                    item.setFolderIndex(folders.indexOf(folderName));
                    videos.add(item);

                    if (TextUtils.equals(appFolder, folderName)) {
                        item.setHeaderIcon(R.mipmap.app_header_icon);
                    }
                    else if (TextUtils.equals("WhatsApp Video", folderName)) {
                        item.setHeaderIcon(R.mipmap.share_whatsapp);
                    }
                    else if (TextUtils.equals("Instagram", folderName)) {
                        item.setHeaderIcon(R.mipmap.share_instagram);
                    }
                    else {
                        item.setHeaderIcon(R.mipmap.other_header_icon);
                    }

                    item.setFolderName(folderName);
                }
            }
        }
        catch (Exception e) {
            // scan failures are ignored; the videos collected so far are returned
        }
        finally {
            if (cur != null) {
                cur.close();
            }
        }

        ArrayList<VideoItem> ret = new ArrayList<VideoItem>();

        // Concatenating in folders order keeps each folder's videos contiguous.
        for (String key : folders) {
            ArrayList<VideoItem> values = folderVideos.get(key);
            ret.addAll(values);
        }

        return ret;
    }

    /**
     * The thumbnail is generated only when its file does not already exist. It is named after the
     * video's path, so each video has its own.
     */
    private String ensureThumbnail(VideoItem item) {
        String thumbPath = StorageUtils.getThumbPath(item.getPath());

        File thumbFile = new File(thumbPath);
        if (!thumbFile.exists()) {
            // Creates the thumbnail directory if needed before the thumbnail file is written.
            thumbFile.getParentFile().mkdirs();

            MediaApi mediaApi = new MediaApi();
            mediaApi.getVideoThumb(item.getPath(), thumbPath);
        }

        return thumbPath;
    }

    private boolean isVideoFile(String displayName) {
        boolean ret = false;

        if (!TextUtils.isEmpty(displayName)) {
            // The extension is taken from the last dot and compared in lower case. "Clip.MP4"
            // gives ".mp4" and is kept, while a name without a dot is rejected.
            int idx = displayName.lastIndexOf(".");
            if (idx >= 0 && idx <= displayName.length()) {
                String ext = displayName.substring(idx, displayName.length()).toLowerCase();
                ret = (!TextUtils.isEmpty(ext) && ext.endsWith(".mp4"));
            }
        }

        return ret;
    }
}
