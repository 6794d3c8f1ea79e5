package net.prirovik.videoeditor.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Stands in for the device's MediaStore provider (authority "media"): the video, image and audio
 * files under one folder answer the queries of the Video, Images and Audio tables, with the
 * columns the app reads and writes; rows the app inserts (its saves) are kept beside them.
 * Like the media scanner, each query first adds the files not listed yet (hidden ones skipped).
 */
public class MediaFolderProvider extends ContentProvider {
    private static final String VIDEO = "video";
    private static final String IMAGES = "images";
    private static final String AUDIO = "audio";
    private static final List<String> VIDEO_EXTS =
            Arrays.asList("mp4", "m4v", "3gp", "mkv", "webm", "mov", "avi");
    private static final List<String> IMAGE_EXTS =
            Arrays.asList("jpg", "jpeg", "png", "gif", "webp", "bmp");
    private static final List<String> AUDIO_EXTS =
            Arrays.asList("mp3", "m4a", "aac", "wav", "ogg", "flac", "amr");

    private final File folder;
    private SQLiteDatabase db;

    public MediaFolderProvider(File folder) {
        this.folder = folder;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String table : new String[] { VIDEO, IMAGES, AUDIO }) {
            db.execSQL("CREATE TABLE " + table + " (" + MediaStore.MediaColumns._ID
                    + " INTEGER PRIMARY KEY, " + MediaStore.MediaColumns.DATA + " TEXT, "
                    + MediaStore.MediaColumns.DISPLAY_NAME + " TEXT COLLATE NOCASE, "
                    + MediaStore.MediaColumns.TITLE + " TEXT COLLATE NOCASE, "
                    + MediaStore.MediaColumns.DATE_ADDED + " INTEGER, "
                    + MediaStore.MediaColumns.DATE_TAKEN + " INTEGER, "
                    + MediaStore.MediaColumns.MIME_TYPE + " TEXT)");
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String table = table(uri);
        scan(folder);
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (!row.containsKey(MediaStore.MediaColumns.DATE_ADDED)) {
            row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        }
        long id = db.insert(table(uri), null, row);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    /**
     * Adds a row for each media file under dir that its table does not list yet; a folder holding
     * a .nomedia file is left out with all below it (the app marks its thumbnail folder so).
     */
    private void scan(File dir) {
        File[] files = dir.listFiles();
        if (files == null || new File(dir, ".nomedia").exists()) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (name.startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                scan(file);
                continue;
            }
            String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            String table = VIDEO_EXTS.contains(ext) ? VIDEO : IMAGE_EXTS.contains(ext) ? IMAGES
                    : AUDIO_EXTS.contains(ext) ? AUDIO : null;
            if (table == null || DatabaseUtils.queryNumEntries(db, table,
                    MediaStore.MediaColumns.DATA + "=?", new String[] { file.getPath() }) > 0) {
                continue;
            }
            ContentValues row = new ContentValues();
            row.put(MediaStore.MediaColumns.DATA, file.getPath());
            row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            row.put(MediaStore.MediaColumns.TITLE, name.substring(0, name.lastIndexOf('.')));
            row.put(MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000);
            db.insert(table, null, row);
        }
    }

    /** The table of a content://media/VOLUME/TABLE/media URI. */
    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String table = segments.size() == 3 ? segments.get(1) : "";
        if (!table.equals(VIDEO) && !table.equals(IMAGES) && !table.equals(AUDIO)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update is not used by the app");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete is not used by the app");
    }
}
