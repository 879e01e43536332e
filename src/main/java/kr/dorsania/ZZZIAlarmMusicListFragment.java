/*
 * Holds the songs shown on screen in musics and grows that list one page at a time: a first page
 * when the activity is created, then another whenever scrolling reaches the last row. The _id of
 * the last song in the list marks where the next page starts, and hasMore stops loading once a
 * page comes back short. A tap passes the song at that position to ZZZIAlarmLogDialog.
 */
package kr.dorsania;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import kr.dorsania.common.Util;
import kr.dorsania.common.view.BaseListFragment;
import kr.dorsania.model.MusicInfo;

/**
 * 음악 로그 화면: the songs the alarms played, newest first; older ones load at the end of the
 * list. A tap opens the song's log.
 */
public class ZZZIAlarmMusicListFragment extends BaseListFragment {
    private static final int PAGE_SIZE = 20;

    /**
     * The adapter is given this same list object, so the fragment changes it in place and then
     * calls notifyDataSetChanged.
     */
    private final ArrayList<MusicInfo> musics = new ArrayList<MusicInfo>();
    private ZZZIAlarmMusicListAdapter adapter = null;
    private RelativeLayout guideLayout = null;
    /**
     * Becomes false after a page shorter than PAGE_SIZE or after clearLogs; onScroll then loads
     * nothing more.
     */
    private boolean hasMore = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.zzzi_music_list, container, false);
        guideLayout = (RelativeLayout) v.findViewById(R.id.layout_guide);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        adapter = new ZZZIAlarmMusicListAdapter(mContext, musics);
        setListAdapter(adapter);
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The bottom is reached when the last visible row is the last row, e.g. 15 + 5 >=
                // 20. Checking totalItemCount > 0 keeps an empty list from loading on every scroll
                // callback.
                if (hasMore && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    loadMore();
                }
            }
        });
        loadMore();
    }

    /**
     * Adds the next page of older songs.
     */
    private void loadMore() {
        // An empty list gives 0, so the first page starts from the newest song.
        int lastId = musics.isEmpty() ? 0 : (int) musics.get(musics.size() - 1)._id;
        ArrayList<MusicInfo> page = MusicDBManager.getMusicList(mContext, lastId, PAGE_SIZE);
        // A page of exactly 20 might still be the last; in that case the next load comes back
        // empty and sets hasMore to false.
        hasMore = page.size() == PAGE_SIZE;
        musics.addAll(page);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Intent intent = new Intent(mContext, ZZZIAlarmLogDialog.class);
        intent.putExtra("MusicInfo", musics.get(position));
        startActivity(intent);
    }

    public void setImgGuideAlpha(float progress) {
        // A progress of 0 or less hides the guide entirely instead of leaving it transparent.
        guideLayout.setVisibility(progress > 0 ? View.VISIBLE : View.GONE);
        Util.setAlphaForView(guideLayout, progress);
    }

    /**
     * Empties the list after the log was deleted in the settings.
     */
    public void clearLogs() {
        musics.clear();
        hasMore = false;
        // The adapter is still null before onActivityCreated, when nothing has been drawn yet.
        if (adapter != null) adapter.notifyDataSetChanged();
    }
}
