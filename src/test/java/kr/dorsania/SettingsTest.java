package kr.dorsania;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import kr.dorsania.common.PreferenceUtil;
import kr.dorsania.model.AlarmInfo;
import kr.dorsania.model.MusicInfo;
import kr.dorsania.setting.ZZZIFolderListActivity;
import kr.dorsania.setting.ZZZIFolderListAdapter;
import kr.dorsania.setting.ZZZISettingActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final BillingServiceStandIn playStore = new BillingServiceStandIn();

    @Before
    public void installPlayStore() {
        MainScreenTest.knowAllMedia();
        installPlayStore(playStore);
    }

    /** The host's part: the Play Store's billing service answers the app's bind. */
    static void installPlayStore(BillingServiceStandIn playStore) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), playStore);
    }

    private ZZZISettingActivity open() {
        ZZZISettingActivity settings = Robolectric.buildActivity(ZZZISettingActivity.class).setup().get();
        MainScreenTest.settle();
        return settings;
    }

    /**
     * A key that was never saved reads as false.
     */
    private boolean pref(String key) {
        return PreferenceUtil.getInstance().getBoolean(context, key, false);
    }

    @Test
    public void eachToggleIsSavedAndTheAlarmIconFollows() {
        // The first alarm is enabled before opening, so the ALARM_CHANGED broadcast has a set
        // alarm to report on.
        AlarmInfo alarm = ZZZIAlarmUtil.getAlarms(context).get(0);
        alarm.enabled = true;
        ZZZIAlarmUtil.saveAlarm(context, alarm);
        ZZZISettingActivity settings = open();
        // rows[i] is paired with keys[i]. Clicking each row once must turn its key true, and the
        // key names the failing assertion.
        int[] rows = {R.id.setting_always_external, R.id.setting_degree_f, R.id.setting_mp3_only,
                R.id.setting_music_loop, R.id.setting_no_vibration, R.id.setting_hide_alarm_icon};
        String[] keys = {"zzzi_global_setting_alarm_type", "zzzi_global_setting_fahrenheight", "zzzi_global_setting_mp3_only_mode",
                "zzzi_global_setting_music_loop", "zzzi_global_setting_vibrator", "zzzi_global_setting_alarm_icon"};
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            assertTrue(keys[i], pref(keys[i]));
        }
        Intent icon = null;
        // The loop keeps the last ALARM_CHANGED broadcast, so the check sees the state after the
        // hide-icon toggle.
        for (Intent sent : shadowOf(context).getBroadcastIntents()) {
            if ("android.intent.action.ALARM_CHANGED".equals(sent.getAction())) icon = sent;
        }
        // The default here is true, so a broadcast without the alarmSet extra fails the check.
        assertFalse(icon.getBooleanExtra("alarmSet", true));

        // A second click toggles the mp3-only key back off.
        settings.findViewById(R.id.setting_mp3_only).performClick();
        assertFalse(pref("zzzi_global_setting_mp3_only_mode"));
    }

    @Test
    public void theVolumeBarKeepsAtLeastTwo() {
        ZZZISettingActivity settings = open();
        SeekBar volume = settings.findViewById(R.id.setting_volume_seekbar);
        // Moving the bar saves its value to zzzi_setting_max_volume.
        volume.setProgress(7);
        assertEquals(7, PreferenceUtil.getInstance().getInt(context, "zzzi_setting_max_volume", 0));
        // A value below 2 is pushed back to 2, and a toast explains why.
        volume.setProgress(1);
        assertEquals(2, volume.getProgress());
        assertEquals("The volume cannot be lower.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletingAllLogsEmptiesTheLogAndTellsTheMainScreen() {
        MusicDBAdapter db = new MusicDBAdapter(context).open();
        // One row is logged so that an empty log afterwards shows the delete worked.
        db.insertMusic(new MusicInfo());
        db.close();
        ZZZISettingActivity settings = open();
        settings.findViewById(R.id.setting_delete_all_logs).performClick();
        // The rows are deleted only after the dialog's positive button is confirmed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainScreenTest.settle();
        assertTrue(MusicDBManager.getMusicLimitList(context).isEmpty());
        // Leaving the screen returns RESULT_OK to the caller, which tells the main screen the log
        // changed.
        settings.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }

    @Test
    public void thePlaceIsPickedOnTheMapAfterThePromptAndCanBeCleared() {
        // Consent and a saved place are preset, so the screen shows the address and goes past the
        // consent step.
        PreferenceUtil.getInstance().putBoolean(context, "agree_weather_location", true);
        PreferenceUtil.getInstance().putString(context, "location_address", "Seoul,Jung-gu");
        PreferenceUtil.getInstance().putString(context, "location_lat_long", "37.56,126.97");
        ZZZISettingActivity settings = open();
        assertEquals("Seoul,Jung-gu", ((TextView) settings.findViewById(R.id.text_lat_long_sub)).getText().toString());
        settings.findViewById(R.id.setting_lat_long).performClick();
        // Granting the permission prompt leads to the map activity being started for a result.
        MainScreenTest.answerPermissionPrompt(true);
        assertEquals(ZZZIMapActivity.class.getName(), shadowOf(settings).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Clearing removes both keys outright rather than storing empty values.
        settings.findViewById(R.id.btn_clear_lat_long).performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("location_address"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("location_lat_long"));
        assertEquals("The location is cleared.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void supportingTheDeveloperUnpaidFailsAndAnOwnedItemHidesTheAds() {
        ZZZISettingActivity settings = open();
        settings.findViewById(R.id.setting_support_developer).performClick();
        MainScreenTest.settle();
        assertEquals("The purchase failed : 1", ShadowToast.getTextOfLatestToast());
        assertFalse(pref("zzzi_inapp_hide_ads"));

        // Once the item is owned, the same click reports the existing support and turns on the
        // hide-ads key.
        playStore.own("zzzi_item_adfree");
        settings.findViewById(R.id.setting_support_developer).performClick();
        MainScreenTest.settle();
        assertEquals("You already support the developer.", ShadowToast.getTextOfLatestToast());
        assertTrue(pref("zzzi_inapp_hide_ads"));
    }

    @Test
    public void excludedFoldersAreGroupedSavedRestoredAndAllOfThemMeanStreamingOnly() {
        Robolectric.setupContentProvider(PhoneMediaStore.class, MediaStore.AUTHORITY);
        ZZZIFolderListActivity folders = Robolectric.buildActivity(ZZZIFolderListActivity.class).setup().get();
        MainScreenTest.settle();
        ListView list = folders.findViewById(R.id.folder_list);
        // The three songs group by parent folder into two rows: row 0 is Alarms with one song and
        // row 1 is Music with two.
        assertEquals(2, list.getAdapter().getCount());
        TextView first = list.getAdapter().getView(0, null, list).findViewById(R.id.folder_name);
        assertEquals("Alarms (1)", first.getText().toString());
        assertEquals("Music (2)", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.folder_name)).getText().toString());

        // Excluding Music saves its path, but streaming-only stays off while a folder is still
        // included.
        list.getAdapter().getView(1, null, list).performClick();
        assertEquals("/sdcard/Music/", PreferenceUtil.getInstance().getString(context, "zzzi_global_setting_music_folder", ""));
        assertFalse(pref("zzzi_global_setting_streaming_only_mode"));
        // Excluding Alarms as well leaves no folder, which turns streaming-only on.
        list.getAdapter().getView(0, null, list).performClick();
        assertTrue(pref("zzzi_global_setting_streaming_only_mode"));

        // A fresh activity restores the checked state from what was saved.
        ZZZIFolderListActivity again = Robolectric.buildActivity(ZZZIFolderListActivity.class).setup().get();
        MainScreenTest.settle();
        ZZZIFolderListAdapter restored = (ZZZIFolderListAdapter) ((ListView) again.findViewById(R.id.folder_list)).getAdapter();
        assertArrayEquals(new boolean[]{true, true}, restored.getCheckedFolder());

        // Reset clears the checks in the adapter itself, turns streaming-only off and removes the
        // folder key.
        again.onOptionsItemSelected(new RoboMenuItem(R.id.menu_reset));
        assertArrayEquals(new boolean[]{false, false}, restored.getCheckedFolder());
        assertFalse(pref("zzzi_global_setting_streaming_only_mode"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("zzzi_global_setting_music_folder"));
    }
}
