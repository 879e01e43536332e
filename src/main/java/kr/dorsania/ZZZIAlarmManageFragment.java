/*
 * Shows the saved alarms as a list where the user can add a default alarm with a footer button,
 * open one in the setting page with a tap, or delete one with a long press. onActivityCreated
 * calls setupAlarmList, which loads the alarms, finishes the activity if there are none, and then
 * wires the listeners, a header spacer, the footer and the adapter. The fragment and
 * ZZZIAlarmManageListAdapter share one alarms list object, so every add, replace or remove here is
 * followed by notifyDataSetChanged. The footer is the add button below five alarms and a blank
 * spacer at five or more, and both add and delete swap it at that limit.
 */
package kr.dorsania;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import kr.dorsania.common.CommonToast;
import kr.dorsania.common.Util;
import kr.dorsania.common.VibratorUtil;
import kr.dorsania.common.view.BaseListFragment;
import kr.dorsania.model.AlarmInfo;
import kr.dorsania.model.AlarmObject;

public class ZZZIAlarmManageFragment extends BaseListFragment {

	private ZZZIMainFragmentActivity activity = null;
	private ListView alarmList = null;
	private View headerView = null;
	private ImageView addButtonView = null;

	private ZZZIAlarmManageListAdapter adapter = null;
	/**
	 * The same list object is handed to the adapter in setupAlarmList, so edits made here show in
	 * the list after notifyDataSetChanged.
	 */
	private ArrayList<AlarmInfo> alarms = null;
	private ZZZIAlarmSettingFragment settingFragment = null;

	private RelativeLayout guideLayout = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.zzzi_manage, container, false);

		v.findViewById(R.id.alarm_setting_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// activity is assigned in setupAlarmList, not here.
				activity.showSettingDialog();
			}
		});

		guideLayout = (RelativeLayout) v.findViewById(R.id.layout_guide);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setupAlarmList();
	}

	private void setupAlarmList() {
		activity = ((ZZZIMainFragmentActivity) getActivity());

		alarms = ZZZIAlarmUtil.getAlarms(activity);

		// On an empty result the method returns before the list, footer and adapter are set up, so
		// adapter and alarmList stay null.
		if (alarms == null || alarms.size() == 0) {
			CommonToast.show(activity, "no alarms!");
			activity.finish();
			return;
		}

		// Kept so that onListItemClick and the delete callback can push an alarm into the setting
		// page.
		settingFragment = (ZZZIAlarmSettingFragment) activity.getPagerAdapter().getItem(ZZZIMainFragmentActivity.ALARM_SETTING_ITEM_NO);

		alarmList = getListView();
		alarmList.setDivider(null);
		alarmList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// parent.getItemAtPosition takes the header row into account, so position resolves
				// to the alarm itself. Returning true consumes the press, so onListItemClick is
				// not called as well.
				AlarmInfo alarm = (AlarmInfo) parent.getItemAtPosition(position);
				longClickAction(alarm);
				return true;
			}
		});
		// A 30dp blank, non-selectable spacer used as the list header. The same view is also added
		// as the footer spacer once the add button is removed.
		headerView = new View(activity);
		headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dpToPx(activity, 30)));
		alarmList.addHeaderView(headerView, null, false);

		addButtonView = new ImageView(activity);
		addButtonView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dpToPx(activity, 220)));
		addButtonView.setPadding(0, Util.dpToPx(activity, 20), 0, Util.dpToPx(activity, 40));
		addButtonView.setImageResource(R.drawable.alarm_add_selector);
		addButtonView.setBackgroundResource(R.drawable.music_list_selector);
		addButtonView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ZZZIApplication.sendGAEvent("multi", "multi_add", "add alarm");

				// picks a random default alarm that is not in use yet; adds nothing if all are taken
				AlarmInfo added = new AlarmInfo();
				ArrayList<AlarmObject> alarmObjs = AlarmObject.getDefaultAlarmObjects();
				// Each pass picks a random candidate. If that alarmSeq is already in use, the
				// candidate is dropped and the loop tries again. For example, with 5 defaults and
				// 3 in use, at most 3 candidates are dropped before a free one is chosen. The loop
				// ends when a free alarm is added or no candidates are left.
				while (alarmObjs.size() > 0) {
					int rIndex = (int) ((Math.random() * alarmObjs.size()));
					boolean isAlreadyAlarm = false;
					for (int i = 0; i < alarms.size(); i++) {
						if (alarms.get(i).alarmseq == alarmObjs.get(rIndex).alarmSeq) {
							isAlreadyAlarm = true;
							alarmObjs.remove(rIndex);
							break;
						}
					}
					if (!isAlreadyAlarm) {
						added.alarmseq = alarmObjs.get(rIndex).alarmSeq;
						// This flag makes the adapter slide the new alarm's image in on its first
						// bind.
						added.animation = true;
						ZZZIAlarmUtil.saveAlarm(activity, added);
						alarms.add(added);
						adapter.notifyDataSetChanged();

						Util.startRawSound(activity, alarmObjs.get(rIndex).soundRes);

						// Reaching five alarms replaces the add button with the spacer, and
						// onDeleteResult reverses this when the count drops back to four.
						if (alarms.size() >= 5) {
							alarmList.removeFooterView(addButtonView);
							alarmList.addFooterView(headerView, null, false);
						}

						// The last list position is the add button or spacer footer, so the
						// list scrolls to the bottom.
						alarmList.setSelection(alarmList.getCount() - 1);
						return;
					}
				}
			}
		});

		// The first footer choice follows the same limit of five that the add and delete paths
		// use.
		if (alarms.size() < 5) {
			alarmList.addFooterView(addButtonView);
		} else {
			alarmList.addFooterView(headerView, null, false);
		}

		adapter = new ZZZIAlarmManageListAdapter(activity, alarms);

		alarmList.setAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		if (settingFragment != null) {
			settingFragment.refreshAlarm((AlarmInfo) l.getItemAtPosition(position));

			activity.gotoAlarmSettingPos();
		}
	}

	/**
	 * Replaces the entry whose id matches, keeping its position. If nothing matches, the list is
	 * left as it is. If the list was never loaded but the activity is known, it is read again from
	 * storage.
	 */
	public void setAlarmInfo(AlarmInfo alarm) {

		if (alarms != null) {
			for (int i = 0; i < alarms.size(); i++) {
				if (alarms.get(i).id == alarm.id) {
					alarms.set(i, alarm);
					break;
				}
			}
		} else if (activity != null) {
			alarms = ZZZIAlarmUtil.getAlarms(activity);
		}

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public void longClickAction(final AlarmInfo alarm) {
		VibratorUtil.vibrate(activity);

		final int seq = alarm.alarmseq;

		AlarmObject obj = AlarmObject.getDefaultAlarmObject(seq);

		// The alarm with seq 0 cannot be deleted, so only a toast is shown.
		if (seq == 0) {
			CommonToast.show(activity, R.string.alarm_cannot_remove_first);
		} else {
			AlertDialog.Builder ad = new AlertDialog.Builder(activity);
			ad.setTitle(R.string.app_name);
			ad.setMessage(activity.getString(R.string.alarm_remove_msg, obj.alarmName));
			ad.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, int which) {
					ZZZIApplication.sendGAEvent("multi", "multi_del", "delete alarm");
					// Deletion from storage runs in the background, and the list and footer are
					// updated afterwards on the main thread in onPostExecute.
					AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {
						@Override
						protected Boolean doInBackground(Void... params) {
							return deleteAlarm(params);
						}

						@Override
						protected void onPostExecute(Boolean result) {
							onDeleteResult(result);
						}

						protected Boolean deleteAlarm(Void... params) {
							return ZZZIAlarmUtil.deleteAlarm(activity, alarm.id);
						}

						protected void onDeleteResult(Boolean result) {
							super.onPostExecute(result);
							if (result) {
								dialog.dismiss();

								if (alarms != null) {
									alarms.remove(alarm);

									// If the deleted alarm is the one open in the setting page,
									// that page switches to the first remaining alarm.
									if (alarm.id == settingFragment.getSettedAlarm().id) {
										if (settingFragment != null) {
											settingFragment.refreshAlarm(alarms.get(0));
										}
									}
									// Dropping from five to four alarms brings back the add button
									// in place of the spacer.
									if (alarms.size() == 4) {
										alarmList.removeFooterView(headerView);
										alarmList.addFooterView(addButtonView);
									}

									adapter.notifyDataSetChanged();
								}
							} else {
								CommonToast.show(activity, "fail!!!");
							}
						}
					};
					asyncTask.execute();
				}
			});
			ad.setNegativeButton(R.string.cancel, null);

			ad.show();
		}
	}

	/**
	 * Any progress above 0 shows the guide with that alpha, and 0 or below hides it.
	 */
	public void setImgGuideAlpha(float progress) {
		if (progress > 0) {
			guideLayout.setVisibility(View.VISIBLE);
		} else {
			guideLayout.setVisibility(View.GONE);
		}
		Util.setAlphaForView(guideLayout, progress);
	}


}
