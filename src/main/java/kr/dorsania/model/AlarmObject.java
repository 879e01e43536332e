/*
 * Supplies the five built-in alarm objects and applies one of them to a set of views. Each object
 * has a localized name, an uncropped image, a cropped image, a shadow image and a sound, and is
 * chosen by a sequence number from 0 to 4. getDefaultAlarmObjects calls getDefaultAlarmObject once
 * for each sequence number. setAlarmObjectView rebuilds the object from an AlarmInfo's alarmseq,
 * then sets the image, the top view's visibility and the background view's shadow. Names are read
 * through ZZZIApplication.getApplication(), so the application object must exist before any of
 * these methods run.
 */
package kr.dorsania.model;

import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

import kr.dorsania.R;
import kr.dorsania.ZZZIApplication;

/**
 * 알람 객체.
 */
public class AlarmObject {
    /**
     * Number of built-in objects. getDefaultAlarmObjects asks for sequence numbers 0 up to this
     * value minus one, which matches cases 0-4 in getDefaultAlarmObject; a larger value without a
     * new case would yield objects with no name or resources.
     */
    public static final int DEFAULT_ALARM_OBJECT_CNT = 5;

	/**
	 * DB ID
	 */
	public int _id;

    /**
     * 알람 이름
     */
    public String alarmName;

    /**
     * 알람 설명
     */
    public String alarmDesc;

    /**
     * 알람 종류
     * 0 : 미리 등록된 알람
     */
    public int alarmType;

    /**
     * None Cropped Image
     */
    public int alarmRes;

    /**
     * Cropped Image
     */
    public int alarmRes2;

    /**
     * Shadow Image
     */
    public int alarmShadow;

    /**
     * 알람 순서
     * 등록된 알람의 경우 0 ~ 4 값을 가짐
     */
    public int alarmSeq;

    /**
     * 알람 사운드
     */
    public int soundRes;

    /**
     * 알람 사운드 URL
     */
    public String alarmUrl;

    /**
     * Fields keep Java defaults (0 and null) until a caller or getDefaultAlarmObject fills them.
     */
    public AlarmObject() {
    }

    /**
     * 디바이스에 미리 등록되어 있는 알람 리스트
     */
    public static ArrayList<AlarmObject> getDefaultAlarmObjects() {
        // A new list is built on each call, and each element's list index equals its alarmSeq, so
        // element 2 is the leaf object.
        ArrayList<AlarmObject> alarmList = new ArrayList<>();
        for(int i=0; i<DEFAULT_ALARM_OBJECT_CNT; i++) {
            alarmList.add(getDefaultAlarmObject(i));
        }
        return alarmList;
    }

    /**
     * Returns a new object on each call, with alarmSeq set to seq and alarmType set to 0. For seq
     * outside 0-4 the default branch runs, so the name stays null and every resource id stays 0.
     */
    public static AlarmObject getDefaultAlarmObject(int seq) {
        AlarmObject defaultAlarmObj = new AlarmObject();

        defaultAlarmObj.alarmSeq = seq;
        defaultAlarmObj.alarmType = 0;
        switch (seq) {
            case 0: //나무
                // The name is read from string resources on each call, so it follows the
                // application's current locale.
                defaultAlarmObj.alarmName = ZZZIApplication.getApplication().getString(R.string.alarm_object_wood);
                defaultAlarmObj.alarmRes = R.drawable.main_rotate_widget;
                defaultAlarmObj.alarmRes2 = R.drawable.main_rotate1_cropped;
                defaultAlarmObj.alarmShadow = R.drawable.widget_shadow_wood;
                defaultAlarmObj.soundRes = R.raw.main;
                break;
            case 1: //돌
                defaultAlarmObj.alarmName = ZZZIApplication.getApplication().getString(R.string.alarm_object_stone);
                defaultAlarmObj.alarmRes = R.drawable.multi_stone;
                defaultAlarmObj.alarmRes2 = R.drawable.multi_stone_cropped;
                defaultAlarmObj.alarmShadow = R.drawable.widget_shadow_stone;
                defaultAlarmObj.soundRes = R.raw.stone;
                break;
            case 2: //나뭇잎
                defaultAlarmObj.alarmName = ZZZIApplication.getApplication().getString(R.string.alarm_object_leaf);
                defaultAlarmObj.alarmRes = R.drawable.multi_leaf;
                defaultAlarmObj.alarmRes2 = R.drawable.multi_leaf_cropped;
                defaultAlarmObj.alarmShadow = R.drawable.widget_shadow_leaf;
                defaultAlarmObj.soundRes = R.raw.leaf;
                break;
            case 3: //달
                defaultAlarmObj.alarmName = ZZZIApplication.getApplication().getString(R.string.alarm_object_moon);
                defaultAlarmObj.alarmRes = R.drawable.multi_moon;
                defaultAlarmObj.alarmRes2 = R.drawable.multi_moon_cropped;
                defaultAlarmObj.alarmShadow = R.drawable.widget_shadow_moon;
                defaultAlarmObj.soundRes = R.raw.moon;
                break;
            case 4: //접시
                defaultAlarmObj.alarmName = ZZZIApplication.getApplication().getString(R.string.alarm_object_plate);
                defaultAlarmObj.alarmRes = R.drawable.multi_plate;
                defaultAlarmObj.alarmRes2 = R.drawable.multi_plate_cropped;
                defaultAlarmObj.alarmShadow = R.drawable.widget_shadow_plate;
                defaultAlarmObj.soundRes = R.raw.plate;
                break;
            default:
                break;
        }

        return defaultAlarmObj;
    }

	/**
	 * An imageType of 1 picks the uncropped image, any other value the cropped one; the object
	 * itself comes from selItem.alarmseq. Does nothing when img or selItem is null; topView and
	 * bgView may be null.
	 */
	public static void setAlarmObjectView(int imageType, AlarmInfo selItem, ImageView img
            , View topView, View bgView) {
		
		if(img == null || selItem == null) {
			return;
		}
		
		// The displayed object depends only on the sequence number, so no other AlarmInfo field
		// affects these views.
		AlarmObject obj = AlarmObject.getDefaultAlarmObject(selItem.alarmseq);
		
		// getDefaultAlarmObject sets alarmType to 0 for every object, so this block runs whenever
		// the null checks above pass.
		if(obj.alarmType == 0) {
			// 디바이스에 이미 등록된 오브젝트의 경우.
			if (imageType == 1) {
				img.setImageResource(obj.alarmRes);
			} else {
				img.setImageResource(obj.alarmRes2);
			}
			
			if(topView != null) {
				// Only the wood object (seq 0) shows the top view. GONE is used for the others so
				// the hidden view also takes no layout space.
				topView.setVisibility((obj.alarmSeq == 0) ? View.VISIBLE : View.GONE);
			}

            // The wood object gets the main_shadow background; every other object has its
            // background removed.
            if(obj.alarmSeq == 0) { //배경 그림자 설정
                if(bgView != null) {
                    bgView.setBackgroundResource(R.drawable.main_shadow);
                }
            } else {
                // View.setBackground exists only from API 16 (Jelly Bean), so older devices use
                // the deprecated setBackgroundDrawable; passing null to either one clears the
                // background.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    //noinspection deprecation
                    if(bgView != null) {
                        bgView.setBackgroundDrawable(null);
                    }
                } else {
                    if(bgView != null) {
                        bgView.setBackground(null);
                    }
                }
            }
		}
	}
}
