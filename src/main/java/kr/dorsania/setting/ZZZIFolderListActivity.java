/*
 * Lists the device's music folders so the user can mark folders to exclude, and stores those marks
 * in preferences. onCreate sets up the toolbar and the list view, then starts LoadFoldersTask. In
 * the background, queryFolders asks MediaStore for audio files that pass the duration, MIME type,
 * artist and extension filters, and groups them by directory path. On the UI thread the folders
 * are sorted by name and given to ZZZIFolderListAdapter, or an empty-state message is shown. Each
 * row tap in the adapter calls save(), and the reset menu item clears the same two preferences
 * that save() writes.
 */
package kr.dorsania.setting;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;

import kr.dorsania.R;
import kr.dorsania.common.Filter;
import kr.dorsania.common.PreferenceUtil;
import kr.dorsania.common.Util;
import kr.dorsania.common.ZZZILog;
import kr.dorsania.common.view.BaseAppCompatActivity;
import kr.dorsania.model.Mp3FolderInfo;

public class ZZZIFolderListActivity extends BaseAppCompatActivity {
    /**
     * Set to this in setupActionBar, which onCreate calls before starting the task; queryFolders
     * and the adapter both use it.
     */
    private Context context = null;
    private ListView folderListView = null;
    private ZZZIFolderListAdapter adapter = null;
    /**
     * The sorted list, shared by reference with the adapter. Its indexes match the adapter's
     * checked array, and save() relies on that.
     */
    private ArrayList<Mp3FolderInfo> folders = null;
    /**
     * True when the query found no folders. save() then only finishes the activity, because the
     * adapter was never created and is still null.
     */
    private boolean noFolders = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zzzi_folder_list);
        setupActionBar();
        findViews();

        // The MediaStore query runs off the UI thread, and its result arrives in onPostExecute.
        LoadFoldersTask loadFoldersTask = new LoadFoldersTask();
        loadFoldersTask.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.zzzi_menu_confirm, menu);

        // Returning true makes the inflated menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The Up arrow closes without calling save(); each toggle has already been saved when
            // its row was tapped.
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_reset:
                // After the reset the code breaks out and still returns the result of
                // super.onOptionsItemSelected.
                resetFolders();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setupActionBar() {
        // context must be set before findViews and the folder task run, because both depend on it.
        context = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.exclude_folder);
    }

    private void findViews() {
        folderListView = (ListView)findViewById(R.id.folder_list);
    }

    private ArrayList<Mp3FolderInfo> queryFolders() {
        // Column order matters below: index 4 is DATA (the full file path) and index 5 is
        // DISPLAY_NAME.
        final String[] projection = new String[]{ MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DURATION };

        ContentResolver resolver = context.getContentResolver();

        // Keeps only tracks whose duration lies between Filter's minimum and maximum and whose
        // MIME type is in the listed set.
        final StringBuilder selection = new StringBuilder(MediaStore.Audio.Media.DURATION + " <= " + Filter.DURATION_MAX_FILTER + " and " + MediaStore.Audio.Media.DURATION + " >= " + Filter.DURATION_MIN_FILTER + " and " + MediaStore.Audio.Media.MIME_TYPE + " in " + "('audio/mpeg','audio/mp4','audio/ogg','audio/aac','audio/flac')");

        // Filter artist name
        selection.append(" and LOWER(" + MediaStore.Audio.Media.ARTIST + ") NOT IN (");
        // The text from Util.getFilterString is placed as it is between the NOT IN parentheses.
        // Because the artist is compared through LOWER, an entry matches only if it is written in
        // lowercase.
        selection.append(Util.getFilterString(Filter.ARTIST_FILTER));
        selection.append(")");

        // Each ARTIST_LIKE_FILTER entry adds one substring exclusion: an entry x drops every track
        // whose lowercased artist contains x.
        for(int ii=0; ii<Filter.ARTIST_LIKE_FILTER.length; ii++) {
            selection.append(" and LOWER(" + MediaStore.Audio.Media.ARTIST + ") NOT LIKE '%");
            selection.append(Filter.ARTIST_LIKE_FILTER[ii]);
            selection.append("%'");
        }

        // Filter 3gp, m4a file extension
        selection.append(" and " + MediaStore.Audio.Media.DISPLAY_NAME + " not like '%.3gp'");
        // Files are dropped by name here even when their MIME type passed the check above.
        selection.append(" and " + MediaStore.Audio.Media.DISPLAY_NAME + " not like '%.m4a'");

        ZZZILog.i("selection", selection.toString());
        // Sorting by full path keeps files from the same folder next to each other. The final
        // order is later replaced by the folder-name sort.
        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, selection.toString(), null,
                MediaStore.Audio.Media.DATA + " COLLATE LOCALIZED ASC");
        // A null or empty result returns null, which onFoldersLoaded treats the same as finding no
        // folders.
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) cursor.close();
            return null;
        }
        LinkedHashMap<String, Mp3FolderInfo> foldersmap = new LinkedHashMap<String, Mp3FolderInfo>();
        while (cursor.moveToNext()) {
            ZZZILog.e(TAG, cursor.getString(0)+ "||" + cursor.getString(1)+ "||" + cursor.getString(2)+ "||" + cursor.getString(3)+ "||" + cursor.getString(4)+ "||" + cursor.getString(5) + "\n");
            String path = cursor.getString(4);
            if (path == null || path.isEmpty()) {
                continue;
            }

            // Removing the display name from the full path leaves the directory with its trailing
            // slash. For example, "/sdcard/Music/a.mp3" minus "a.mp3" gives "/sdcard/Music/".
            path = path.replace(cursor.getString(5), "");
            String folderName = "";
            String fileName = cursor.getString(5);

            // split drops trailing empty strings, so "/sdcard/Music/" gives ["", "sdcard",
            // "Music"] and folderName becomes "Music".
            String[] strArray = path.split("/");
            if (strArray.length > 0) {
                folderName = strArray[strArray.length - 1];
            }

            // The map is keyed by directory path, so each folder appears once while its count and
            // file names build up. LinkedHashMap keeps the order in which folders were first seen.
            if (foldersmap.containsKey(path)) {
                Mp3FolderInfo info = foldersmap.get(path);
                info.addCount();
                info.addFileName(fileName);
            } else {
                Mp3FolderInfo info = new Mp3FolderInfo();
                info.setFolderPath(path);
                info.setFolderName(folderName);
                info.addCount();
                info.addFileName(fileName);
                foldersmap.put(path, info);
            }

        }
        cursor.close();
        // Copies the folders in first-seen order.
        ArrayList<Mp3FolderInfo> folders = new ArrayList<Mp3FolderInfo>();
        Iterator<String> it = foldersmap.keySet().iterator();
        while (it.hasNext()) {
            folders.add(foldersmap.get(it.next()));
        }
        return folders;
    }

    /**
     * A raw comparator that casts both arguments to Mp3FolderInfo. It uses case-sensitive
     * String.compareTo, so "Zed" sorts before "abc".
     */
    static class FolderComparator implements Comparator {
        public int compare(Object obj1, Object obj2) {
            return compareByName((Mp3FolderInfo) obj1, (Mp3FolderInfo) obj2);
        }

        public int compareByName(Mp3FolderInfo info1, Mp3FolderInfo info2) {
            return info1.getFolderName().compareTo(info2.getFolderName());
        }
    }
    /**
     * doInBackground forwards to loadFolders on a worker thread, and onPostExecute forwards to
     * onFoldersLoaded on the UI thread.
     */
    class LoadFoldersTask extends AsyncTask<Void,Void ,ArrayList<Mp3FolderInfo>>{
        protected ArrayList<Mp3FolderInfo> loadFolders(Void... params) {
            return queryFolders();
        }

        protected void onFoldersLoaded(ArrayList<Mp3FolderInfo> folders) {
            super.onPostExecute(folders);
            if (folders != null && folders.size() != 0) {
                ZZZIFolderListActivity.this.folders = folders;
                // The list is sorted in place before the adapter gets the same list object, so the
                // adapter's positions stay aligned with this.folders.
                Collections.sort(ZZZIFolderListActivity.this.folders, new FolderComparator());
                adapter = new ZZZIFolderListAdapter(context, folders);
                // Fast scroll reads the section letters that the adapter builds as a
                // SectionIndexer.
                folderListView.setFastScrollEnabled(true);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    folderListView.setFastScrollAlwaysVisible(true);
                }
                folderListView.setAdapter(adapter);
            } else {
                // The list view gets no adapter in this case; the no_music_folder view is shown
                // instead.
                noFolders = true;
                findViewById(R.id.no_music_folder)
                        .setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected ArrayList<Mp3FolderInfo> doInBackground(Void[] params) {
            return loadFolders(params);
        }

        @Override
        protected void onPostExecute(ArrayList<Mp3FolderInfo> result) {
            onFoldersLoaded(result);
        }
    }
    /**
     * Clears checks on screen, removes the saved folder list and turns streaming-only mode off.
     */
    private void resetFolders() {
        // The adapter is null when no folders were found or the load has not finished yet.
        if (adapter != null) {
            adapter.reset();
        }
        // Removing the key makes the adapter read the empty default next time. Only the screen is
        // cleared; the activity stays open.
        PreferenceUtil.getInstance().remove(context, "zzzi_global_setting_music_folder");
        PreferenceUtil.getInstance().putBoolean(context, "zzzi_global_setting_streaming_only_mode", false);
    }

    /**
     * Called by the adapter after each row toggle. Checked paths are joined with "brbzzzi", so
     * checking "/a/" and "/b/" stores "/a/brbzzzi/b/".
     */
    public void save() {
        if(noFolders)
            finish();
        else {
            // This is the adapter's live array, indexed in the same order as folders.
            boolean [] folder = adapter.getCheckedFolder();
            StringBuilder sb = new StringBuilder("");
            int totalClickedFolder = 0;
            for(int i=0; i<folder.length; i++) {
                if(folder[i]) {
                    sb.append(folders.get(i).getFolderPath()+ "brbzzzi");
                    totalClickedFolder ++;
                }
            }
            // Streaming-only mode turns on only when every folder is checked. It is turned off
            // otherwise, including when nothing is checked.
            if (folders.size() == totalClickedFolder) {
                PreferenceUtil.getInstance().putBoolean(context, "zzzi_global_setting_streaming_only_mode", true);
            } else {
                PreferenceUtil.getInstance().putBoolean(context, "zzzi_global_setting_streaming_only_mode", false);
            }
            if(totalClickedFolder > 0) {
                // Cutting at the last separator removes the trailing "brbzzzi":
                // "/a/brbzzzi/b/brbzzzi" becomes "/a/brbzzzi/b/".
                PreferenceUtil.getInstance().putString(context, "zzzi_global_setting_music_folder", sb.substring(0, sb.lastIndexOf("brbzzzi")));
            } else {
                // An empty string means no folder is checked, and the adapter's constructor
                // restores nothing from it.
                PreferenceUtil.getInstance().putString(context, "zzzi_global_setting_music_folder", "");
            }
        }
    }
}
