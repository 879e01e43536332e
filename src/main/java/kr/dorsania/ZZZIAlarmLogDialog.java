/*
 * Shows one logged alarm, passed in as a MusicInfo intent extra, as a shareable card. It fills in
 * the alarm date and time, a weather background, icon and temperature, the album art, and the
 * title and artist. The play button opens the entry's landing page in a browser, or plays a local
 * track whose source depends on the entry's source type. The Facebook button asks for
 * confirmation, animates the button and logo layouts, captures the card as a bitmap and shares it
 * with a caption, then closes the screen. onCreate must load musicInfo before setupViews runs, and
 * setupViews binds the weather views before calling updateWeather.
 */
package kr.dorsania;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Audio.Media;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Locale;

import kr.dorsania.common.CommonToast;
import kr.dorsania.common.NavigationUtil;
import kr.dorsania.common.PreferenceUtil;
import kr.dorsania.common.Util;
import kr.dorsania.common.ZZZILog;
import kr.dorsania.common.view.BaseAppCompatActivity;
import kr.dorsania.common.view.DonutImageView;
import kr.dorsania.common.view.LoadingDialog;
import kr.dorsania.model.MusicInfo;

public class ZZZIAlarmLogDialog extends BaseAppCompatActivity implements View.OnClickListener {

    /**
     * Holds this instance so the anonymous dialog and animation listeners have a Context to pass
     * to Util, NavigationUtil and the share dialog.
     */
    private ZZZIAlarmLogDialog activity = null;

    /**
     * Read from the "MusicInfo" intent extra in onCreate. setupViews may replace it with the
     * object returned by Util.convertSoundCloudImage500, and later code reads the replacement.
     */
    private MusicInfo musicInfo = null;

    private ImageView weatherBgImage = null;
    private TextView dateText = null;
    private TextView timeText = null;
    private TextView degreeText = null;
    private ImageView weatherIcon = null;
    private DonutImageView albumImage = null;
    private TextView titleText = null;
    private TextView artistText = null;
    private ImageView partyLogoImage = null;
    private RelativeLayout alarmLogLayout = null;
    private LinearLayout logoLayout = null;
    private LinearLayout buttonLayout = null;
    private ImageButton playButton = null;
    private ImageButton facebookButton = null;

    private LoadingDialog loadingDialog = null;

    /**
     * These Locale.US defaults are overwritten in onCreate by patterns read from string resources.
     * Locale.US keeps the day name (E) and the AM/PM marker (a) in English whatever the device
     * locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy. MM. dd E", Locale.US);
    private SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.US);

    /**
     * Remote album art shows nothing while loading and falls back to etc_album on failure. Images
     * are cached in memory and on disk, and EXIF orientation is applied.
     */
    private DisplayImageOptions displayOptions =
            new DisplayImageOptions.Builder()
                    .showImageOnFail(R.drawable.etc_album)
                    .showImageOnLoading(null)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .build();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;

        // The patterns come from resources, so the resource files, not this class, decide the
        // shown date and time layout.
        dateFormat = new SimpleDateFormat(getString(R.string.music_log_dialog_date_format), Locale.US);
        timeFormat = new SimpleDateFormat(getString(R.string.music_log_dialog_time_format), Locale.US);

        musicInfo = getIntent().getParcelableExtra("MusicInfo");
        // With no MusicInfo there is nothing to show, so the activity finishes before any layout
        // is set and none of the view fields are bound.
        if (musicInfo == null) {
            this.finish();
        } else {
            setupViews();
        }
    }

    private void setupViews() {
        setContentView(R.layout.zzzi_alarm_log);

        weatherBgImage = (ImageView) findViewById(R.id.weather_bg);
        dateText = (TextView) findViewById(R.id.text_date);
        timeText = (TextView) findViewById(R.id.text_time);
        degreeText = (TextView) findViewById(R.id.text_weather);
        weatherIcon = (ImageView) findViewById(R.id.img_weather);
        albumImage = (DonutImageView) findViewById(R.id.img_album);
        titleText = (TextView) findViewById(R.id.text_album_title);
        artistText = (TextView) findViewById(R.id.text_album_artist);
        partyLogoImage = (ImageView) findViewById(R.id.img_party_logo);
        // A value above -1 is used as a drawable id and makes the logo visible. Any other value
        // leaves the logo with the visibility the layout gives it.
        int logoIcon = MusicInfo.getSharePartyIcon(musicInfo.songSourceType);
        if (logoIcon > -1) {
            partyLogoImage.setVisibility(View.VISIBLE);
            partyLogoImage.setImageResource(logoIcon);
        }

        alarmLogLayout = (RelativeLayout) findViewById(R.id.layout_alarm_log);
        logoLayout = (LinearLayout) findViewById(R.id.layout_logo);
        buttonLayout = (LinearLayout) findViewById(R.id.layout_btn);
        playButton = (ImageButton) findViewById(R.id.btn_play);

        playButton.setOnClickListener(this);

        facebookButton = (ImageButton) findViewById(R.id.btn_facebook);
        facebookButton.setOnClickListener(this);

        // The same alarmDate is formatted twice: once for the date line and once for the time
        // line.
        dateText.setText(dateFormat.format(musicInfo.alarmDate));
        timeText.setText(timeFormat.format(musicInfo.alarmDate));

        // updateWeather writes to weatherBgImage, weatherIcon and degreeText, so it must run after
        // those views are bound above.
        updateWeather();

        // Sets the album image's ring geometry. Both fallback paths below also set the inner
        // circle ratio to 0 before showing etc_album.
        albumImage.setOuterCircleRatio(0.46875f);
        albumImage.isShowInnerCircle(false);
        if (musicInfo.albumArt != null) {
            // Album art may be a remote URL or a local file path. After the conversion, a valid
            // URL is loaded asynchronously by ImageLoader. Anything else is decoded as a file, and
            // if decoding returns null (missing or unreadable file) the etc_album drawable is
            // shown instead.
            musicInfo = Util.convertSoundCloudImage500(musicInfo);
            if (Util.isValidUrl(musicInfo.albumArt)) {
                ImageLoader.getInstance().displayImage(musicInfo.albumArt, albumImage, displayOptions);
            } else {
                Bitmap albumArt = BitmapFactory.decodeFile(musicInfo.albumArt);
                if (albumArt == null) {
                    albumImage.setInnerCircleRatio(0.0f);
                    albumImage.setImageResource(R.drawable.etc_album);
                } else {
                    albumImage.setImageBitmap(albumArt);
                }
            }
        } else {
            albumImage.setInnerCircleRatio(0.0f);
            albumImage.setImageResource(R.drawable.etc_album);
        }
        // Forces a redraw so the ratio changes made above take effect even when the image itself
        // is unchanged.
        albumImage.invalidate();

        titleText.setText(musicInfo.title);
        artistText.setText(musicInfo.artist);
    }


    @Override
    public void onClick(View v) {
        // The fields are copied into finals before branching. Later branches read these copies,
        // not the field.
        final int musicId = musicInfo.id;
        final Uri musicUrl = musicInfo.url;
        final String musicLandingUrl = musicInfo.landingUrl;
        final int musicSourceType = musicInfo.songSourceType;

        switch (v.getId()) {
            case R.id.btn_play: {
                LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
                map.put("id", String.valueOf(musicId));
                map.put("sourceType", String.valueOf(musicSourceType));
                try {
                    if (Util.isNotNull(musicLandingUrl)) {
                        map.put("url", URLEncoder.encode(musicLandingUrl, "UTF-8"));
                    }
                } catch (UnsupportedEncodingException e) {
                    ZZZILog.e("ZZZIAlarmLogDialog", e);
                }

                // The analytics action is "loglist_listen_" followed by the name of the
                // SongSourceType constant returned for this entry. The event is sent whichever
                // button branch runs below.
                ZZZIApplication.sendGAEvent("loglist",
                        "loglist_listen_" + SongSourceType.getType(musicInfo.songSourceType).name(),
                        "listen_music");

                // A landing URL takes priority over the stored URL. If both are null, pressing
                // play only sends the analytics event.
                if (Util.isNotNull(musicLandingUrl)) {
                    NavigationUtil.gotoBrowser(activity, musicLandingUrl);
                } else if (Util.isNotNull(musicUrl)) {
                    // For ZZZIRingTone the stored URL is ignored, and the ringtone returned by
                    // MusicSelector is played instead. The local musicInfo here shadows the field.
                    if (musicSourceType == SongSourceType.ZZZIRingTone.getSeq()) {
                        MusicInfo musicInfo = MusicSelector.getZzziRingtone(activity);
                        NavigationUtil.gotoMusicPlayer(activity, musicInfo.url);
                    } else if(musicSourceType == SongSourceType.InnerMp3.getSeq()) {
                        NavigationUtil.gotoMusicPlayer(activity, musicUrl);
                    } else if (musicSourceType == SongSourceType.InnerRingTone.getSeq()) {
                        // For InnerRingTone the URL is a content URI. Its MediaStore DATA column
                        // is read from the first row and parsed as the URI to play. A null or
                        // empty cursor shows the invalid-URL toast instead. The cursor is closed
                        // on both paths. Source types not matched here do nothing when only a URL
                        // is set.
                        ContentResolver cr = activity.getContentResolver();
                        Cursor cursor = cr.query(musicUrl, new String[] { Media.DATA }, null, null, null);
                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            String url = cursor.getString(0);
                            cursor.close();
                            NavigationUtil.gotoMusicPlayer(activity, Uri.parse(url));
                        } else {
                            if (cursor != null) cursor.close();
                            CommonToast.show(activity, R.string.error_invalid_url);
                        }

                    }
                }
                break;
            }

            case R.id.btn_facebook: {
                // Cancel just closes the dialog. All sharing work happens only after the positive
                // button is pressed.
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                alert.setTitle(R.string.share_send_facebook_title);
                alert.setMessage(R.string.share_send_facebook_msg);
                alert.setPositiveButton(R.string.share_facebook_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The button layout and the logo layout are animated over 1000 ms with
                        // opposite flags. The logo is made visible first so its animation can be
                        // seen.
                        Util.startAlphaAnimation(activity, buttonLayout, 1000, false);

                        logoLayout.setVisibility(View.VISIBLE);
                        Util.startAlphaAnimation(activity, logoLayout, 1000, true, new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // The capture waits for the logo animation to end, so the shared
                                // bitmap shows the card after the transition rather than partway
                                // through it.
                                SharePhoto sharePhoto = new SharePhoto.Builder().setBitmap(captureView(alarmLogLayout))
                                        .setCaption(buildShareCaption(activity, musicInfo)).build();
                                SharePhotoContent sharePhotoContent = new SharePhotoContent.Builder()
                                        .addPhoto(sharePhoto).build();
                                // AUTOMATIC lets the Facebook SDK choose how to present the share.
                                // The activity finishes right after show is called.
                                new ShareDialog(activity).show(sharePhotoContent, ShareDialog.Mode.AUTOMATIC);

                                ZZZIAlarmLogDialog.this.finish();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                    }
                });
                alert.setNegativeButton(R.string.share_facebook_cancel, null);
                alert.show();

                break;
            }
        }
    }

    /**
     * Draws the view's background and then the view itself into an ARGB_8888 bitmap the size of
     * the view, so the view must already be laid out with a non-zero size. Captures wider than 720
     * px are scaled down with the aspect ratio kept. For example, 1080×1440 becomes 720 ×
     * (1440*720/1080) = 720×960. The multiply comes before the divide so the integer division
     * keeps precision.
     */
    private Bitmap captureView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.TRANSPARENT);
        }
        view.draw(canvas);
        final int maxWidth = 720;
        if (bitmap.getWidth() > maxWidth) {
            final int maxHeight = view.getHeight() * maxWidth / view.getWidth();
            return Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, true);
        }
        return bitmap;
    }

    /**
     * The caption depends on the entry. A positive id gives the streaming message with artist,
     * title and landing URL, and this check wins over the source type. Otherwise, an InnerMp3
     * entry gives a YouTube search URL built from artist and title. Anything else gives the
     * default artist/title message. Each caption gets a hashtag line: the escaped hashtag when
     * Util.isLocaleKor is true, and "#zzzi" otherwise.
     */
    private String buildShareCaption(Context context, MusicInfo musicInfo) {
        String shareMessage = null;

        if (musicInfo.id > 0) {
            shareMessage = context.getString(R.string.facebook_share_message_stream, musicInfo.artist, musicInfo.title, musicInfo.landingUrl);
            if (Util.isLocaleKor(context)) {
                shareMessage += "\n#\uc798\uc7a4\ub2c8";
            } else {
                shareMessage += "\n#zzzi";
            }
        } else if (musicInfo.songSourceType == SongSourceType.InnerMp3.getSeq()) {
            String youtubeUrl = context.getString(R.string.youtube_search_url, musicInfo.artist, musicInfo.title);
            if (Util.isLocaleKor(context)) {
                shareMessage = youtubeUrl + " \n#\uc798\uc7a4\ub2c8";
            } else {
                shareMessage = youtubeUrl + "\n#zzzi";
            }
            // Percent-encodes plus signs and spaces across the whole caption, hashtag line
            // included. For example, "a b+c" becomes "a%20b%2Bc". In the Korean branch, the space
            // before the newline also becomes %20.
            shareMessage = shareMessage.replace("+", "%2B").replace(" ", "%20");
        } else {
            shareMessage = context.getString(R.string.facebook_share_message_default, musicInfo.artist, musicInfo.title);
            if (Util.isLocaleKor(context)) {
                shareMessage += "\n#\uc798\uc7a4\ub2c8";
            } else {
                shareMessage += "\n#zzzi";
            }
        }

        return shareMessage;
    }

    /**
     * The loading dialog is created on first use and reused on later calls.
     */
    public void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(activity);
        }
        loadingDialog.show();
    }

    public void hideLoadingDialog() {
        // Does nothing if showLoadingDialog was never called.
        if (loadingDialog != null) loadingDialog.dismiss();
    }


    private void updateWeather() {
        int weatherCode = musicInfo.weatherCd;
        // A missing weather text forces code -1, which falls to the default case and shows the
        // bg_00 background whatever weatherCd holds.
        if (Util.isNull(musicInfo.weatherText)) weatherCode = -1;

        // These are the defaults used when a case sets only the icon. Several codes (5–8, 13–18,
        // 35, 41, 43, 46) keep the bg_06 background. Code 32 keeps the whe_icon_32 default icon
        // and sets only its background.
        int weatherImageResource = R.drawable.whe_icon_32;
        int weatherBgResource = R.drawable.share_01_whe_bg_06;
        // Background groups by code: 0–4, 37–39, 45 and 47 use bg_07. 9 and 11 use bg_05. 10, 12,
        // 40 and 42 use bg_04. 19–22, 26 and 44 use bg_02. 23–25 and 27–30 use bg_03. 31–34 and 36
        // use bg_01. Codes 0 and 1 share icon 01.
        switch (weatherCode) {
            case 0:
            case 1:
                weatherImageResource = R.drawable.whe_icon_01;
                weatherBgResource = R.drawable.share_01_whe_bg_07;
                break;
            case 2:
                weatherImageResource = R.drawable.whe_icon_02;
                weatherBgResource = R.drawable.share_01_whe_bg_07;
                break;
            case 3:
                weatherImageResource = R.drawable.whe_icon_03;
                weatherBgResource = R.drawable.share_01_whe_bg_07;
                break;
            case 4:
                weatherImageResource = R.drawable.whe_icon_04;
                weatherBgResource = R.drawable.share_01_whe_bg_07;
                break;
            case 5:
                weatherImageResource = R.drawable.whe_icon_05;
                break;
            case 6:
                weatherImageResource = R.drawable.whe_icon_06;
                break;
            case 7:
                weatherImageResource = R.drawable.whe_icon_07;
                break;
            case 8:
                weatherImageResource = R.drawable.whe_icon_08;
                break;
            case 9:
                weatherImageResource = R.drawable.whe_icon_09;
                weatherBgResource = R.drawable.share_01_whe_bg_05;
                break;
            case 10:
                weatherImageResource = R.drawable.whe_icon_10;
                weatherBgResource = R.drawable.share_01_whe_bg_04;
                break;
            case 11:
                weatherImageResource = R.drawable.whe_icon_11;
                weatherBgResource = R.drawable.share_01_whe_bg_05;
                break;
            case 12:
                weatherImageResource = R.drawable.whe_icon_12;
                weatherBgResource = R.drawable.share_01_whe_bg_04;
                break;
            case 13:
                weatherImageResource = R.drawable.whe_icon_13;
                break;
            case 14:
                weatherImageResource = R.drawable.whe_icon_14;
                break;
            case 15:
                weatherImageResource = R.drawable.whe_icon_15;
                break;
            case 16:
                weatherImageResource = R.drawable.whe_icon_16;
                break;
            case 17:
                weatherImageResource = R.drawable.whe_icon_17;
                break;
            case 18:
                weatherImageResource = R.drawable.whe_icon_18;
                break;
            case 19:
                weatherImageResource = R.drawable.whe_icon_19;
                weatherBgResource = R.drawable.share_01_whe_bg_02;
                break;
            case 20:
                weatherImageResource = R.drawable.whe_icon_20;
                weatherBgResource = R.drawable.share_01_whe_bg_02;
                break;
            case 21:
                weatherImageResource = R.drawable.whe_icon_21;
                weatherBgResource = R.drawable.share_01_whe_bg_02;
                break;
            case 22:
                weatherImageResource = R.drawable.whe_icon_22;
                weatherBgResource = R.drawable.share_01_whe_bg_02;
                break;
            case 23:
                weatherImageResource = R.drawable.whe_icon_23;
                weatherBgResource = R.drawable.share_01_whe_bg_03;
                break;
            case 24:
                weatherImageResource = R.drawable.whe_icon_24;
                weatherBgResource = R.drawable.share_01_whe_bg_03;
                break;
            case 25:
                weatherImageResource = R.drawable.whe_icon_25;
                weatherBgResource = R.drawable.share_01_whe_bg_03;
                break;
            case 26:
                weatherImageResource = R.drawable.whe_icon_26;
                weatherBgResource = R.drawable.share_01_whe_bg_02;
                break;
            case 27:
                weatherImageResource = R.drawable.whe_icon_27;
                weatherBgResource = R.drawable.share_01_whe_bg_03;
                break;
            case 28:
                weatherImageResource = R.drawable.whe_icon_28;
                weatherBgResource = R.drawable.share_01_whe_bg_03;
                break;
            case 29:
                weatherImageResource = R.drawable.whe_icon_29;
                weatherBgResource = R.drawable.share_01_whe_bg_03;
                break;
            case 30:
                weatherImageResource = R.drawable.whe_icon_30;
                weatherBgResource = R.drawable.share_01_whe_bg_03;
                break;
            case 31:
                weatherImageResource = R.drawable.whe_icon_31;
                weatherBgResource = R.drawable.share_01_whe_bg_01;
                break;
            case 32:
                weatherBgResource = R.drawable.share_01_whe_bg_01;
                break;
            case 33:
                weatherImageResource = R.drawable.whe_icon_33;
                weatherBgResource = R.drawable.share_01_whe_bg_01;
                break;
            case 34:
                weatherImageResource = R.drawable.whe_icon_34;
                weatherBgResource = R.drawable.share_01_whe_bg_01;
                break;
            case 35:
                weatherImageResource = R.drawable.whe_icon_35;
                break;
            case 36:
                weatherImageResource = R.drawable.whe_icon_36;
                weatherBgResource = R.drawable.share_01_whe_bg_01;
                break;
            case 37:
                weatherImageResource = R.drawable.whe_icon_37;
                weatherBgResource = R.drawable.share_01_whe_bg_07;
                break;
            case 38:
                weatherImageResource = R.drawable.whe_icon_38;
                weatherBgResource = R.drawable.share_01_whe_bg_07;
                break;
            case 39:
                weatherImageResource = R.drawable.whe_icon_39;
                weatherBgResource = R.drawable.share_01_whe_bg_07;
                break;
            case 40:
                weatherImageResource = R.drawable.whe_icon_40;
                weatherBgResource = R.drawable.share_01_whe_bg_04;
                break;
            case 41:
                weatherImageResource = R.drawable.whe_icon_41;
                break;
            case 42:
                weatherImageResource = R.drawable.whe_icon_42;
                weatherBgResource = R.drawable.share_01_whe_bg_04;
                break;
            case 43:
                weatherImageResource = R.drawable.whe_icon_43;
                break;
            case 44:
                weatherImageResource = R.drawable.whe_icon_44;
                weatherBgResource = R.drawable.share_01_whe_bg_02;
                break;
            case 45:
                weatherImageResource = R.drawable.whe_icon_45;
                weatherBgResource = R.drawable.share_01_whe_bg_07;
                break;
            case 46:
                weatherImageResource = R.drawable.whe_icon_46;
                break;
            case 47:
                weatherImageResource = R.drawable.whe_icon_47;
                weatherBgResource = R.drawable.share_01_whe_bg_07;
                break;
            default:
                // Covers -1 and any code outside 0–47. The icon stays whe_icon_32, although it is
                // shown only when a degree value exists.
                weatherBgResource = R.drawable.share_01_whe_bg_00;
                break;
        }
        // The background is always set. The icon and temperature below are set only when a degree
        // string is present; otherwise they keep what the layout shows.
        weatherBgImage.setImageResource(weatherBgResource);

        if (Util.isNotNull(musicInfo.weatherDegree)) {
            weatherIcon.setImageResource(weatherImageResource);
            String weatherDegree = "";
            // The preference key is used exactly as spelled. When it is true, a "min~max" string
            // such as "10~20" has each part converted by Util.celsiusToFahrenheit and rejoined
            // with "~". Both parts must be plain integers for Integer.parseInt.
            if (PreferenceUtil.getInstance().getBoolean(activity, "zzzi_global_setting_fahrenheight", false)) {
                String[] temps = musicInfo.weatherDegree.split("~");
                if (temps.length == 2) {
                    int tempMin = Integer.parseInt(temps[0]);
                    tempMin = Util.celsiusToFahrenheit(tempMin);
                    int tempMax = Integer.parseInt(temps[1]);
                    tempMax = Util.celsiusToFahrenheit(tempMax);
                    weatherDegree = tempMin + "~" + tempMax;
                } else {
                    weatherDegree = musicInfo.weatherDegree;
                }
            } else {
                weatherDegree = musicInfo.weatherDegree;
            }
            // The R.string.degree format receives the range string, either converted or as stored.
            degreeText.setText(activity.getString(R.string.degree, weatherDegree));
        }
    }
}
