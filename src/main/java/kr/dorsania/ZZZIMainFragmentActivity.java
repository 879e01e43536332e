/*
 * Hosts a three-page swipe pager (alarm list, alarm setting, music log) that opens on the page in
 * the intent's "position" extra, or on the setting page when there is none. The adapter keeps its
 * fragments in a fixed array, so the activity can cast getItem results and call into the same
 * instances. Page scroll and selection callbacks drive a tutorial: they fade guide images while
 * the setting fragment shows a given guide drawable, store done flags in preferences when a side
 * page is reached, and show the next guide on returning. The settings dialog clears those flags
 * and reopens the alarm setting.
 */
package kr.dorsania;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import kr.dorsania.common.CustomViewPager;
import kr.dorsania.common.NavigationUtil;
import kr.dorsania.common.PreferenceUtil;
import kr.dorsania.common.Util;
import kr.dorsania.common.ZZZILog;
import kr.dorsania.common.view.BaseAppCompatActivity;
import kr.dorsania.setting.ZZZISettingActivity;

/**
 * 메인 화면
 */
public class ZZZIMainFragmentActivity extends BaseAppCompatActivity implements ViewPager.OnPageChangeListener {
	/**
	 * Page indices used with the pager; they must match the order of the adapter's fragment array.
	 */
	public static final int ALARM_LIST_ITEM_NO = 0;
	public static final int ALARM_SETTING_ITEM_NO = 1;
	public static final int MUSIC_LOG_ITEM_NO = 2;
	private Context context = null;

	private CustomViewPager viewPager = null;
	private MainPagerAdapter pagerAdapter = null;
	/**
	 * Used when the launching intent has no "position" extra.
	 */
	private int startPosition = ALARM_SETTING_ITEM_NO;

	/**
	 * Tutorial progress loaded from preferences in initViews; onPageSelected reads isDonePull,
	 * isDoneLongPress, isDonePullLeft and isDoneAll to pick the next guide.
	 */
	public boolean isDoneRotate = false;
	public boolean isDoneTest = false;
	public boolean isDonePress = false;
	public boolean isDonePull = false;
	public boolean isDonePullLeft = false;
	public boolean isDoneLongPress = false;
	public boolean isDoneAll = false;

	@Override
	public int getRequestedOrientation() {
		return super.getRequestedOrientation();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The pages are the adapter's own fragments, so the fragment manager restores none of the
		// old ones.
		super.onCreate(null);
		setContentView(R.layout.zzzi_fragment_main);
		initViews();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The activity is finished instead of staying stopped whenever Util.isHomeScreenOn reports
		// true.
		if (Util.isHomeScreenOn(this)) {
			ZZZILog.e("ZZZIMainFragmentActivity", "onStop finish");
			finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void initViews() {
		this.context = this;

		Intent intent = getIntent();
		if (intent != null) {
			startPosition = intent.getIntExtra("position", ALARM_SETTING_ITEM_NO);
			ZZZILog.e(TAG, "getIntent : " + intent.getDataString());
		}
		this.viewPager = (CustomViewPager) findViewById(R.id.viewpager);
		// With three pages, a limit of 2 keeps every page within reach of the current one, so all
		// three fragments stay created while the activity calls into them.
		this.viewPager.setOffscreenPageLimit(2);
		pagerAdapter = new MainPagerAdapter(this.getSupportFragmentManager());
		this.viewPager.setAdapter(pagerAdapter);
		this.viewPager.addOnPageChangeListener(this);
		// false jumps to the page without the smooth-scroll animation.
		this.viewPager.setCurrentItem(startPosition, false);

		isDoneRotate = PreferenceUtil.getInstance().getBoolean(context, "setting_done_rotate", false);
		isDoneTest = PreferenceUtil.getInstance().getBoolean(context, "setting_done_test", false);
		// isDonePress is read from the "setting_done_off" key, not a key named after the field.
		isDonePress = PreferenceUtil.getInstance().getBoolean(context, "setting_done_off", false);
		isDonePull = PreferenceUtil.getInstance().getBoolean(context, "setting_done_pull", false);
		isDonePullLeft = PreferenceUtil.getInstance().getBoolean(context, "setting_done_pull_left", false);
		isDoneLongPress = PreferenceUtil.getInstance().getBoolean(context, "setting_done_long_press", false);
		isDoneAll = PreferenceUtil.getInstance().getBoolean(context, "setting_done_all", false);
	}

	/**
	 * 좌우 swipe 막기
	 */
	public void setPagingEnabled(boolean isEnable) {
		// viewPager is null until initViews has run in onCreate.
		if (this.viewPager != null) {
			this.viewPager.setPagingEnabled(isEnable);
		}
	}

	public MainPagerAdapter getPagerAdapter() {
		return this.pagerAdapter;
	}

	public void gotoAlarmSettingPos() {
		if (this.viewPager != null) {
			this.viewPager.setCurrentItem(ALARM_SETTING_ITEM_NO);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// position is the left page of the pair being dragged and positionOffset runs 0 to 1
		// toward the right page. Dragging from setting toward music log at offset 0.3 gives alpha
		// 0.7, fading the guide out. Dragging from setting toward the list gives position 0 with
		// the offset falling from 1, so alpha equals the offset, e.g. 0.3.
		if (position == ALARM_SETTING_ITEM_NO && getCurrentGuideRes() == R.drawable.ntuto_05) {
			ZZZIAlarmSettingFragment fragment = (ZZZIAlarmSettingFragment) this.pagerAdapter.getItem(ALARM_SETTING_ITEM_NO);
			float alpha = 1 - positionOffset;

			fragment.setImgGuideAlpha(alpha);
			ZZZIAlarmMusicListFragment fragment2 = (ZZZIAlarmMusicListFragment) this.pagerAdapter.getItem(MUSIC_LOG_ITEM_NO);
			fragment2.setImgGuideAlpha(alpha);
		} else if (position == ALARM_LIST_ITEM_NO && getCurrentGuideRes() == R.drawable.ntuto_07) {
			ZZZIAlarmSettingFragment fragment = (ZZZIAlarmSettingFragment) this.pagerAdapter.getItem(ALARM_SETTING_ITEM_NO);
			fragment.setImgGuideAlpha(positionOffset);
			ZZZIAlarmManageFragment fragment2 = (ZZZIAlarmManageFragment) this.pagerAdapter.getItem(ALARM_LIST_ITEM_NO);
			fragment2.setImgGuideAlpha(positionOffset);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Reaching the music log while guide ntuto_05 is shown completes the pull step: the flag
		// is saved and both guide images are cleared.
		if (position == MUSIC_LOG_ITEM_NO) {
			if (getCurrentGuideRes() == R.drawable.ntuto_05) {
				isDonePull = true;
				PreferenceUtil.getInstance().putBoolean(context, "setting_done_pull", isDonePull);
				ZZZIAlarmSettingFragment fragment = (ZZZIAlarmSettingFragment) this.pagerAdapter.getItem(ALARM_SETTING_ITEM_NO);
				fragment.hideImageGuide(false);
				ZZZIAlarmMusicListFragment fragment2 = (ZZZIAlarmMusicListFragment) this.pagerAdapter.getItem(MUSIC_LOG_ITEM_NO);
				fragment2.setImgGuideAlpha(0);
			}

			// The analytics event is sent on every selection of this page, whether or not a guide
			// was shown.
			ZZZIApplication.sendGAEvent("loglist", "loglist_view", "go right");
		} else if (position == ALARM_LIST_ITEM_NO) {
			if (getCurrentGuideRes() == R.drawable.ntuto_07) {
				isDonePullLeft = true;
				PreferenceUtil.getInstance().putBoolean(context, "setting_done_pull_left", isDonePullLeft);
				ZZZIAlarmSettingFragment fragment = (ZZZIAlarmSettingFragment) this.pagerAdapter.getItem(ALARM_SETTING_ITEM_NO);
				fragment.hideImageGuide(false);

				ZZZIAlarmManageFragment fragment2 = (ZZZIAlarmManageFragment) this.pagerAdapter.getItem(ALARM_LIST_ITEM_NO);
				fragment2.setImgGuideAlpha(0);
			}
			ZZZIApplication.sendGAEvent("multi", "multi_view", "go left");
		} else if (position == ALARM_SETTING_ITEM_NO) {
			// isDonePull is tested first, so after the right pull the ntuto_06 guide shows until
			// the long press is done; only then can the left-pull branch call showGuide.
			if (isDonePull && !isDoneLongPress) {
				ZZZIAlarmSettingFragment fragment = (ZZZIAlarmSettingFragment) this.pagerAdapter.getItem(ALARM_SETTING_ITEM_NO);
				fragment.showImageGuide(R.drawable.ntuto_06);
			} else if (isDonePullLeft && !isDoneAll) {
				ZZZIAlarmSettingFragment fragment = (ZZZIAlarmSettingFragment) this.pagerAdapter.getItem(ALARM_SETTING_ITEM_NO);
				fragment.showGuide();
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	/**
	 * The fragments are created once with the adapter, and getItem returns these same instances
	 * instead of new ones; getCount is always 3.
	 */
	class MainPagerAdapter extends FragmentPagerAdapter {
		private Fragment[] fragments = {
			new ZZZIAlarmManageFragment()
			, new ZZZIAlarmSettingFragment()
			, new ZZZIAlarmMusicListFragment()
		};

		public MainPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return fragments.length;
		}

		@Override
		public Fragment getItem(int position) {
			// A position outside 0..2 throws ArrayIndexOutOfBoundsException.
			return fragments[position];
		}
	}

	@Override
	public void onBackPressed() {
		// From either side page, back animates to the setting page; only on the setting page does
		// the default back handling run.
		if (this.viewPager != null && this.viewPager.getCurrentItem() != ALARM_SETTING_ITEM_NO) {
			this.viewPager.setCurrentItem(ALARM_SETTING_ITEM_NO, true);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 is the settings activity started from showSettingDialog; an OK result
		// there clears the music log fragment's logs.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			if (this.pagerAdapter != null && this.pagerAdapter.getItem(MUSIC_LOG_ITEM_NO) != null) {
				((ZZZIAlarmMusicListFragment) this.pagerAdapter.getItem(MUSIC_LOG_ITEM_NO)).clearLogs();
			}
		}
	}

	public void notifyChange() {
		if (this.pagerAdapter != null) {
			this.pagerAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is consumed so it always opens the options menu.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			openOptionsMenu();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Needs pagerAdapter from initViews; every caller here is a pager callback, which runs after
	 * setup.
	 */
	private int getCurrentGuideRes() {
		// The guide state lives on the setting fragment.
		return ((ZZZIAlarmSettingFragment) pagerAdapter.getItem(ALARM_SETTING_ITEM_NO)).getCurrentGuide();
	}

	public void showSettingDialog() {
		AlertDialog.Builder alamBuilder = new AlertDialog.Builder(context);
		// which is the index into R.array.list_dialog_setting, so that array's order must match
		// the case numbers below.
		alamBuilder.setItems(getResources().getStringArray(R.array.list_dialog_setting), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0: //설명
						new ZZZIMenuInfoDialog(ZZZIMainFragmentActivity.this).show();
						break;
					case 1: //가이드 보기
						// All tutorial keys are removed, including "setting_done_alarm_off", which
						// initViews does not load. This instance's flag fields keep their values
						// and are reread only when initViews runs.
						PreferenceUtil.getInstance().remove(context, "setting_done_rotate");
						PreferenceUtil.getInstance().remove(context, "setting_done_test");
						PreferenceUtil.getInstance().remove(context, "setting_done_pull");
						PreferenceUtil.getInstance().remove(context, "setting_done_off");
						PreferenceUtil.getInstance().remove(context, "setting_done_pull_left");
						PreferenceUtil.getInstance().remove(context, "setting_done_long_press");
						PreferenceUtil.getInstance().remove(context, "setting_done_alarm_off");
						PreferenceUtil.getInstance().remove(context, "setting_done_all");

						NavigationUtil.gotoAlarmSetting(context);
						break;
					case 2: //페이스북
						NavigationUtil.gotoZZZIFacebook(context);
						break;
					case 3: //환결설정
						Intent settingIntent = new Intent(context, ZZZISettingActivity.class);
						startActivityForResult(settingIntent, 0);
						break;
				}
			}
		});
		AlertDialog dialog = alamBuilder.create();
		// A tap outside the list closes the dialog without choosing an item.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
}
