/*
 * Queries the device's external audio for file path and title, sorted by title, and fills two
 * parallel lists: the Audio objects, and the titles shown in the list view. The chosen Audio is
 * returned as the result.
 */
package com.prirovik.music;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.prirovik.music.beans.Audio;

import java.util.ArrayList;

/**
 * Lists the device's music by title. Choosing a track finishes with RESULT_OK and the track in
 * the "MUSIC" extra; back returns nothing.
 */
public class MusicActivity extends Activity implements AdapterView.OnItemClickListener {

    private ArrayList<Audio> audios = new ArrayList<Audio>();

    /**
     * The caller gets the chosen Audio back under this requestCode.
     */
    public static void startForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, MusicActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music);

        ArrayList<String> titles = new ArrayList<String>();

        String[] projections = new String[] {
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.TITLE,
        };

        // A null cursor leaves both lists empty, so the screen shows an empty list.
        Cursor cur = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projections, null, null, MediaStore.Audio.Media.TITLE + " ASC");
        if (cur != null) {
            while (cur.moveToNext()) {
                // Column indices are looked up for each row; DATA is the file path that the Audio
                // carries.
                String path = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.DATA));
                // Rows with no file path can't be played.
                if (TextUtils.isEmpty(path)) continue;
                String title = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.TITLE));
                audios.add(new Audio(title, path));
                titles.add(title);
            }
            cur.close();
        }

        ListView listView = (ListView) findViewById(R.id.music_list);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        // A position in the titles adapter is the same index in audios, because each row was added
        // to both lists or to neither.
        intent.putExtra("MUSIC", audios.get(position));
        // Leaving without a click keeps the default canceled result with no data.
        setResult(RESULT_OK, intent);
        finish();
    }
}
