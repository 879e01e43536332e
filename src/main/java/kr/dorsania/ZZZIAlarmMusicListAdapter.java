/*
 * Binds MusicInfo entries to list rows with album art, title, artist, alarm date and a source-type
 * icon, recycling rows through a MusicRowHolder kept in the view tag. Album art comes from a URL
 * through Universal Image Loader, from a local file decoded on the spot, or from a placeholder.
 * The adapter holds the list passed in by its caller, and getView writes a converted entry back
 * into it when the item has album art.
 */
package kr.dorsania;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import kr.dorsania.common.Util;
import kr.dorsania.model.MusicInfo;

public class ZZZIAlarmMusicListAdapter extends BaseAdapter {

	private FragmentActivity activity = null;
	private ArrayList<MusicInfo> musics = null;
	private LayoutInflater inflater = null;
	private SimpleDateFormat dateFormat = null;

	/**
	 * No image while loading, the album placeholder when the URI is empty or loading fails, and
	 * memory and disk caching with EXIF orientation applied.
	 */
	private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(null)
			.showImageForEmptyUri(R.drawable.etc_album_list).showImageOnFail(R.drawable.etc_album_list).cacheInMemory(true).cacheOnDisk(true)
			.considerExifParams(true).build();

	public ZZZIAlarmMusicListAdapter(FragmentActivity activity, ArrayList<MusicInfo> musics) {
		this.activity = activity;
		this.musics = musics;
		this.inflater = LayoutInflater.from(activity);
		// The date pattern comes from a string resource, so each locale can set its own format.
		this.dateFormat = new SimpleDateFormat(activity.getString(R.string.music_log_date_format));
	}

	@Override
	public int getCount() {
		return musics.size();
	}

	@Override
	public MusicInfo getItem(int position) {
		return musics.get(position);
	}

	@Override
	public long getItemId(int position) {
		return musics.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.music_list_row, parent, false);

			MusicRowHolder holder = new MusicRowHolder();

			holder.albumArtView = (ImageView) v.findViewById(R.id.album_art);
			holder.titleText = (TextView) v.findViewById(R.id.album_title);
			holder.artistText = (TextView) v.findViewById(R.id.album_artist);
			holder.dateText = (TextView) v.findViewById(R.id.alarm_date);
			holder.playIcon = (ImageView) v.findViewById(R.id.music_play);
			holder.sourceTypeIcon = (ImageView) v.findViewById(R.id.source_type);

			v.setTag(holder);
		}

		MusicRowHolder holder = (MusicRowHolder) v.getTag();

		MusicInfo music = musics.get(position);

		if (music != null) {

			// Cancels any pending load on this view so a recycled row does not later receive the
			// previous item's image.
			ImageLoader.getInstance().cancelDisplayTask(holder.albumArtView);
			if (music.albumArt != null) {
				// The list entry is replaced with the converted object, while the checks below
				// keep reading the music reference taken before this call.
				musics.set(position, Util.convertSoundCloudImage500(music));
				// A valid URL is loaded asynchronously. Anything else is treated as a file path
				// and decoded on this thread, with the placeholder shown if decoding returns null.
				if (Util.isValidUrl(music.albumArt)) {
					ImageLoader.getInstance().displayImage(Util.correctUrl(music.albumArt), holder.albumArtView, imageOptions);
				} else {
					Bitmap albumBitmap = BitmapFactory.decodeFile(music.albumArt);
					if (albumBitmap == null) {
						holder.albumArtView.setImageResource(R.drawable.etc_album_list);
					} else {
						holder.albumArtView.setImageBitmap(albumBitmap);
					}
				}
			} else {
				holder.albumArtView.setImageResource(R.drawable.etc_album_list);
			}

			// Title, artist and date are cleared when missing, so a recycled row does not keep the
			// previous item's text.
			if (music.title != null) {
				holder.titleText.setText(music.title);
			} else holder.titleText.setText("");
			if (music.artist != null) {
				holder.artistText.setText(music.artist);
			} else holder.artistText.setText("");
			// alarmDate is read as epoch milliseconds, and 0 or below leaves the date blank.
			if (music.alarmDate > 0) {
				holder.dateText.setText(dateFormat.format(new Date(music.alarmDate)));
			} else holder.dateText.setText("");

			int songSourceIcon = MusicInfo.getMusicListPartyIcon(music.songSourceType);

			// A result of -1 or less means no icon, so the icon is cleared rather than left from a
			// recycled row.
			if (songSourceIcon > -1) {
				holder.sourceTypeIcon.setImageResource(songSourceIcon);
			} else {
				holder.sourceTypeIcon.setImageBitmap(null);
			}

		}

		return v;
	}

	class MusicRowHolder {
		ImageView albumArtView;
		TextView titleText;
		TextView artistText;
		TextView dateText;
		ImageView playIcon;
		ImageView sourceTypeIcon;
	}
}
