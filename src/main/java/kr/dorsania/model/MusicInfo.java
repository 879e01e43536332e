package kr.dorsania.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import kr.dorsania.R;
import kr.dorsania.SongSourceType;

/**
 * 음악 정보. A picked song and, once it has played, its row in the music log.
 */
public class MusicInfo implements Parcelable {
    /**
     * Row id in the music log, 0 until the song is logged.
     */
    public long _id;
    /**
     * The server's track id, 0 for local music.
     */
    public int id;
    public Uri url;
    public String albumArt;
    public String artist;
    public String title;
    public String artistId;
    public String albumId;
    public String songId;
    /**
     * A new song has the source None until one is chosen.
     */
    public int songSourceType = SongSourceType.None.getSeq();
    public String songDesc;
    public String landingUrl;
    public int weatherCd;
    public String weatherText;
    public String weatherDegree;
    public float lat;
    public float lon;
    public String placeText;
    public long alarmDate;

    public MusicInfo() {
    }

    /**
     * The partner logo on the shared log picture, -1 for a source without one.
     */
    public static int getSharePartyIcon(int songSourceType) {
        // Only SoundCloud has a logo. Callers must check for -1 before using the result as a
        // drawable id.
        return songSourceType == SongSourceType.SoundCloud.getSeq() ? R.drawable.share_party_soundcloud : -1;
    }

    /**
     * The source icon of a music log row, -1 for a source without one.
     */
    public static int getMusicListPartyIcon(int songSourceType) {
        return songSourceType == SongSourceType.SoundCloud.getSeq() ? R.drawable.list_party_soundcloud : -1;
    }

    /**
     * Reads in exactly writeToParcel's order. A field added on one side must go at the same place
     * on the other.
     */
    private MusicInfo(Parcel p) {
        _id = p.readLong();
        id = p.readInt();
        // Uri's own class loader rebuilds the Uri. A null url comes back as null.
        url = p.readParcelable(Uri.class.getClassLoader());
        // A null string survives the parcel as null.
        albumArt = p.readString();
        artist = p.readString();
        title = p.readString();
        artistId = p.readString();
        albumId = p.readString();
        songId = p.readString();
        songSourceType = p.readInt();
        songDesc = p.readString();
        landingUrl = p.readString();
        weatherCd = p.readInt();
        weatherText = p.readString();
        weatherDegree = p.readString();
        // lat and lon are floats, which hold about seven significant digits.
        lat = p.readFloat();
        lon = p.readFloat();
        placeText = p.readString();
        alarmDate = p.readLong();
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeLong(_id);
        p.writeInt(id);
        // The flags pass through to the Uri's own writing.
        p.writeParcelable(url, flags);
        p.writeString(albumArt);
        p.writeString(artist);
        p.writeString(title);
        p.writeString(artistId);
        p.writeString(albumId);
        p.writeString(songId);
        p.writeInt(songSourceType);
        p.writeString(songDesc);
        p.writeString(landingUrl);
        p.writeInt(weatherCd);
        p.writeString(weatherText);
        p.writeString(weatherDegree);
        p.writeFloat(lat);
        p.writeFloat(lon);
        p.writeString(placeText);
        p.writeLong(alarmDate);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<MusicInfo> CREATOR = new Parcelable.Creator<MusicInfo>() {
        public MusicInfo createFromParcel(Parcel p) {
            return new MusicInfo(p);
        }

        public MusicInfo[] newArray(int size) {
            return new MusicInfo[size];
        }
    };
}
