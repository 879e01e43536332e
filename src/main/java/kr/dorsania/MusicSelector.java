/*
 * Picks a song for the alarm to play, either from the server or from the device. getMusic and
 * getStreamMusic send the locale and an id parameter to the GET_MUSIC endpoint through
 * OkHttpManager. A stream reply is mapped into a MusicInfo, while a local reply, or an empty reply
 * in getMusic, falls back to getMp3OrRingtone. That fallback tries a random MediaStore track, then
 * the system default ringtone, then the ringtone bundled in the app. All methods are static and
 * share no state; the locationListener field only logs what it receives.
 */
package kr.dorsania;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import kr.dorsania.common.Filter;
import kr.dorsania.common.PreferenceUtil;
import kr.dorsania.common.Util;
import kr.dorsania.common.ZZZILog;
import kr.dorsania.http.OkHttpManager;
import kr.dorsania.model.MusicInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicSelector {
	
	private static final String TAG = "MusicSelector";

	public MusicSelector(Context context) {
				
	}	
	
	/**
	 * Tries a random local track first and, when the media query finds none, the ringtone chain;
	 * because getZzziRingtone always builds an object, the result is never null, and its weatherCd
	 * is set to -1 whichever source it came from.
	 */
	public static MusicInfo getMp3OrRingtone(Context context){
		
		MusicInfo info = getRndMp3(context);
		if(info==null)
			info = getZzziRingtoneOrInnerRingtone(context);
		if(info!=null)
			info.weatherCd = -1;
		
		return info;
		
	}
	
	/**
	 * The system default ringtone is tried first, and the bundled ringtone only when
	 * getDefaultRingtoneInfo returns null, so this never returns null.
	 */
	public static MusicInfo getZzziRingtoneOrInnerRingtone(Context context){
		
		MusicInfo info = getDefaultRingtoneInfo(context);
		if(info==null)
			info = getZzziRingtone(context);
		if(info!=null)
			info.weatherCd = -1;
		
		return info;
	}
	
	/**
	 * Sends id -2 for non-stream types and 0 for stream types, but only whether the reply is
	 * non-empty and parses as JSON is used: an empty or missing reply falls back to a local track,
	 * an unparsable one gives null, and a parsed one dispatches on type.
	 */
	public static MusicInfo getMusic(Context context, SongSourceType type) {

		String requestUrl = context.getString(R.string.HOST_DOMAIN) + context.getString(R.string.GET_MUSIC);
		MusicInfo info = null;

		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("ln", Util.getLocaleLanguage(context));
		params.put("lc", Util.getLocaleCountry(context));

		if(!type.getIsStream()){
			params.put("id", "-2");

		}else{
			params.put("id", "0");
		}
		String response = OkHttpManager.getInstance().run(requestUrl, params);

		if(response==null || response.isEmpty()){
			info = getMp3OrRingtone(context);
			return info;
			
		}else{
			JSONObject json = null;
			try{
				json = new JSONObject(response);
			}catch(JSONException e){
				ZZZILog.e(TAG, e);
			}

			if(json!=null){
				
				// Types not matched here (None, CyBGM, Blayer, InnerRingTone) leave info null even
				// on a good reply.
				if(type==SongSourceType.InnerMp3){
					info = getMp3OrRingtone(context);
				}
				else if(type==SongSourceType.ZZZIRingTone){
					info = getZzziRingtone(context);
				}
				else if(type==SongSourceType.SoundCloud){
					// SoundCloud makes a second request through getStreamMusic, with useDefault
					// true so the id list starts with 0.
					info = getStreamMusic(context, null, true);
				}
			}
			else
				info = null;
		}

		return info;
	}

	/**
	 * Builds an id list from the music limit list, requests one song and turns the reply into a
	 * MusicInfo; the info argument is returned back only when the server answers with the InnerMp3
	 * type, and is replaced or nulled in every other case.
	 */
	public static MusicInfo getStreamMusic(Context context, MusicInfo info, boolean useDefault) {

		String requestUrl = context.getString(R.string.HOST_DOMAIN) + context.getString(R.string.GET_MUSIC);

		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("ln", Util.getLocaleLanguage(context));
		params.put("lc", Util.getLocaleCountry(context));

		ArrayList<MusicInfo> limitArray = MusicDBManager.getMusicLimitList(context);

		StringBuilder musics = new StringBuilder();

		// useDefault puts 0 at the head of the list.
		if(useDefault)
			musics.append("0,");

		if(limitArray!=null && limitArray.size()>0){

			// Each limit entry maps to a server id: a positive id as itself, an InnerMp3 entry as
			// -1 and a ZZZIRingTone entry as 0; other entries add nothing. For example useDefault
			// true with an entry of id 12 and one InnerMp3 entry gives "0,12,-1,".
			for(int i=0;i<limitArray.size();i++){

				if(limitArray.get(i).id>0){
					musics.append(limitArray.get(i).id+",");
				}
				else if(limitArray.get(i).songSourceType==SongSourceType.InnerMp3.getSeq()){
					musics.append("-1,");
				}
				else if(limitArray.get(i).songSourceType==SongSourceType.ZZZIRingTone.getSeq()){
					musics.append("0,");
				}
			}	
		}

		// The trailing comma is cut off, giving "0,12,-1"; an empty builder means no id parameter
		// is sent at all.
		if(musics.length()>0)
			params.put("id", musics.toString().substring(0,musics.length()-1));

		String response = OkHttpManager.getInstance().run(requestUrl, params);

		if (response == null || response.isEmpty()) {

			info = null;
		} else {

			JSONObject json = null;

			try {
				json = new JSONObject(response);
			} catch (JSONException e) {
				ZZZILog.e(TAG,e);
			}

			if (json != null) {

				// A missing SongSourceType defaults to 0, which is not the InnerMp3 seq 99, so
				// such replies are read as a stream entry.
				if (json.optInt("SongSourceType", 0) == SongSourceType.InnerMp3.getSeq()) {
					if(info!=null)
						return info;

					info = getMp3OrRingtone(context);
				}
				else
				{
					info = new MusicInfo();
					// Missing fields fall back to 0 for id and to empty text for the strings, as
					// optInt and optString do.
					info.id				= json.optInt("id");
					info.title 			= json.optString("title","");
					info.landingUrl 	= json.optString("perma_link");
					info.url 			= Uri.parse(json.optString("stream_url"));

					String art = json.optString("artwork_url","");
					String avatar = json.optString("avatar_url","");
					// The artwork URL is used only when Util.isNotNull accepts it and it is not
					// the text "null"; otherwise the avatar URL, which may itself be empty, stands
					// in.
					if(Util.isNotNull(art) && !"null".equalsIgnoreCase(art))
						info.albumArt = art;
					else
						info.albumArt = avatar;
					info.artist 		= json.optString("user_name","");
					info.songSourceType	= json.optInt("SongSourceType", 0);
				}

			} else {
				info = null;
			}
		}

		return info;
	}
	
	/**
	 * Queries MediaStore for one random audio track that passes the duration, type, artist and
	 * folder filters, then looks up its album art; returns null when no row matches or the query
	 * yields no cursor.
	 */
	public static MusicInfo getRndMp3(Context context){

		String[] proj = {
				MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.DISPLAY_NAME,
				MediaStore.Audio.Media.ALBUM_ID,
				MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.ARTIST_ID,
				MediaStore.Audio.Media.DURATION
		};

		StringBuilder sb = new StringBuilder();
		// Duration must lie between Filter.DURATION_MIN_FILTER and DURATION_MAX_FILTER inclusive,
		// in the milliseconds MediaStore stores for DURATION.
		sb.append(MediaStore.Audio.Media.DURATION+" <= " + Filter.DURATION_MAX_FILTER +" and "+ MediaStore.Audio.Media.DURATION+" >= " + Filter.DURATION_MIN_FILTER + " and " +
				MediaStore.Audio.Media.MIME_TYPE + " in ('audio/mpeg','audio/mp4','audio/ogg','audio/aac','audio/flac')");

		// Artists are compared in lower case, first against the exact names from
		// Util.getFilterString and then against each ARTIST_LIKE_FILTER entry as a substring;
		// entries are inserted as they are, so they must be lowercase to match.
		sb.append(" and LOWER("+MediaStore.Audio.Media.ARTIST+") NOT IN ("+ Util.getFilterString(Filter.ARTIST_FILTER) +")");

		for (int i = 0; i < Filter.ARTIST_LIKE_FILTER.length; i++){
			sb.append(" and LOWER("+MediaStore.Audio.Media.ARTIST+") NOT LIKE '%" + Filter.ARTIST_LIKE_FILTER[i] + "%'");
		}

		// Files whose names end in .3gp or .m4a are dropped even if their MIME type passed above.
		sb.append(" and " + MediaStore.Audio.Media.DISPLAY_NAME + " not like '%.3gp'");
		sb.append(" and " + MediaStore.Audio.Media.DISPLAY_NAME + " not like '%.m4a'");

		// The excluded folders are stored as one preference string joined by the separator
		// "brbzzzi".
		String path = PreferenceUtil.getInstance().getString(context,"zzzi_global_setting_music_folder","");
		StringBuilder folderStr = new StringBuilder();

		if(path!=null && !path.equals("")){

			String[] paths = path.split("brbzzzi");
			for(int i=0;i<paths.length;i++){

				// Each folder becomes a quoted SQL literal with single quotes doubled; the last
				// one gets no trailing comma.
				if(i==paths.length-1)
					folderStr.append("'"+paths[i].replace("'", "''")+"'");
				else
					folderStr.append("'"+paths[i].replace("'", "''")+"',");
			}
			// Removing the file name from the full path leaves its folder with a trailing slash,
			// so /sdcard/Music/a.mp3 named a.mp3 is compared as /sdcard/Music/; stored folders
			// must have that exact form to exclude anything.
			sb.append(" and replace("+MediaStore.Audio.Media.DATA+", " +MediaStore.Audio.Media.DISPLAY_NAME+",'') NOT IN (" + folderStr.toString()+")");
		}

		ZZZILog.i(TAG,"selection : "+ sb);

		MusicInfo info = null;
		
		// The sort order clause carries RANDOM() LIMIT 1 so the provider returns a single random
		// row; the empty argument array matches a selection with no placeholders.
		Cursor musicCur = context.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
				proj, 
				sb.toString(), 
				new String[]{}, 
				"RANDOM() LIMIT 1");
		
		
		if (musicCur == null || musicCur.getCount() == 0)
		{
			ZZZILog.i(TAG,"no results!!!");
			// Closed here because this early return skips the close at the end.
			if (musicCur != null)
				musicCur.close();
			return null;
		}
		
		final int idColumn = musicCur.getColumnIndex(MediaStore.Audio.Media._ID);
		final int urlColumn = musicCur.getColumnIndex(MediaStore.Audio.Media.DATA);
		final int displayNameColumn = musicCur.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
		final int albumColumn = musicCur.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
		final int titleColumn = musicCur.getColumnIndex(MediaStore.Audio.Media.TITLE);
		final int artistColumn = musicCur.getColumnIndex(MediaStore.Audio.Media.ARTIST);
		final int artistIdColumn = musicCur.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID);
		final int durationColumn = musicCur.getColumnIndex(MediaStore.Audio.Media.DURATION);

		Cursor cursor = null;
		int albumArtPathColumn = -1;
		String albumArtPath = null;
		
		if (musicCur.moveToFirst())
		{   
			// Album art comes from a second query on the albums table keyed by the track's
			// ALBUM_ID; when no album row is found albumArt stays unset.
			cursor =  context.getContentResolver().query( 
					MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, 
					new String[] {"album_art"}, 
					"_id = ?", 
					new String[] {musicCur.getString(albumColumn)}, 
					null);

			if ((cursor != null) && (cursor.getCount() > 0))
				albumArtPathColumn = cursor.getColumnIndex("album_art");

			
			info = new MusicInfo();
			info.url = Uri.parse(musicCur.getString(urlColumn));
			info.title = musicCur.getString(titleColumn);
			info.artist = musicCur.getString(artistColumn);
			info.songSourceType = SongSourceType.InnerMp3.getSeq();
			
			if ((cursor != null) && (cursor.getCount() > 0))
			{
				cursor.moveToFirst();
				albumArtPath = cursor.getString(albumArtPathColumn);
				info.albumArt = albumArtPath;
			}

			
			ZZZILog.i(TAG,"url : "+info.url);
			ZZZILog.i(TAG,"title : "+info.title);
			ZZZILog.i(TAG,"artist : "+info.artist);
			ZZZILog.i(TAG,"artistId : "+musicCur.getString(artistIdColumn));
			ZZZILog.i(TAG,"album : "+info.albumArt);
			ZZZILog.i(TAG,"albumId : "+musicCur.getString(albumColumn));
			ZZZILog.i(TAG,"songSourceType : "+SongSourceType.InnerMp3.getSeq());
			ZZZILog.i(TAG,"duration : "+musicCur.getInt(durationColumn));
			
		}
		
		// Both cursors are closed before returning; the album cursor is still null when the first
		// row could not be read.
		musicCur.close();
		if (cursor != null)
			cursor.close();
		
		return info;
	}
	
	public static MusicInfo getZzziRingtone(Context context){
		
		MusicInfo info = new MusicInfo();
		info.title = context.getString(R.string.zzzi_ringtone_title);
		// Always builds a new object, which is what lets the fallback chains above end with a
		// non-null result.
		info.url = Uri.parse("android.resource://kr.dorsania/raw/finalloop");
		info.artist = context.getString(R.string.zzzi_ringtone_artist);
		info.songSourceType = SongSourceType.ZZZIRingTone.getSeq();
		
		return info;
	}
	
	/**
	 * Wraps the system default ringtone as an InnerRingTone entry with an empty artist.
	 */
	private static MusicInfo getDefaultRingtoneInfo(Context context){
		
		MusicInfo info = null;
		

		Uri ringtoneLoc = RingtoneManager.getActualDefaultRingtoneUri(context,
				RingtoneManager.TYPE_RINGTONE);

		// A null result, or no default ringtone set (silent), leaves info null, so the caller moves
		// on to the bundled ringtone.
		Ringtone defaultRingtone = RingtoneManager.getRingtone(context, ringtoneLoc);

		if (defaultRingtone != null && ringtoneLoc != null)
		{
			info = new MusicInfo();
			info.title = defaultRingtone.getTitle(context);
			info.url = ringtoneLoc;
			info.artist = "";
			info.songSourceType = SongSourceType.InnerRingTone.getSeq();
		}
		
		
		
		return info;
	}
	
	/**
	 * Only logs each reported latitude and longitude, or that the location was null; the other
	 * callbacks do nothing.
	 */
	LocationListener locationListener = new LocationListener() {
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}
		
		@Override
		public void onProviderEnabled(String provider) {
			
		}
		
		@Override
		public void onProviderDisabled(String provider) {
			
		}
		
		@Override
		public void onLocationChanged(Location location) {
			
			if(location==null)
			{
				ZZZILog.i(TAG, "location is null");
				return;
			}
			
			ZZZILog.i(TAG,"lat : " +location.getLatitude()+", lon : "+ location.getLongitude());
			
		}
	};
}
