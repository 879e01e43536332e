/*
 * Configuration screen for a newly placed small clock widget; it stores and draws the size "2x2"
 * and logs every launch extra. Picking an alarm object writes its alarmSeq and the size under
 * "ClockWidgetObject" and "ClockWidgetObjectSize" plus the widget id. It then redraws that widget
 * and returns RESULT_OK with the id so the host keeps it. Back presses do nothing and the dialog
 * is not cancelable, so the activity finishes only through a selection.
 */
package kr.dorsania.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

import kr.dorsania.R;
import kr.dorsania.common.PreferenceUtil;
import kr.dorsania.common.ZZZILog;
import kr.dorsania.common.view.BaseActivity;
import kr.dorsania.model.AlarmObject;

public class ZZZIAppWidgetSelectActivity2x2 extends BaseActivity {

    private Context context = null;
    /**
     * Remains -1 when there were no extras at all, and becomes INVALID_APPWIDGET_ID when the
     * extras lack the id.
     */
    private int appWidgetId = -1;
    private String appWidgetProvider = null;

    private Dialog dialog = null;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        readExtras(); // Initialize instance variables to extras

        showSelectDialog();
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void showSelectDialog() {
        final ArrayList<AlarmObject> alarmObjects = AlarmObject.getDefaultAlarmObjects();
        String[] selections = new String[alarmObjects.size()];
        for (int i = 0; i < alarmObjects.size(); i++) {
            selections[i] = "   " + alarmObjects.get(i).alarmName;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_Holo_Dialog);
        builder.setTitle(R.string.widget_setting_title);

        builder.setItems(selections, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ZZZILog.i("ZZZIAppWidgetSelectActivity", "onClick : " + which);
                PreferenceUtil pref = PreferenceUtil.getInstance();
                // Storing a value above -1 marks this id as configured, so the providers and the
                // bulk redraw include it from now on.
                pref.putInt(context, "ClockWidgetObject" + appWidgetId, alarmObjects.get(which).alarmSeq);
                pref.putString(context, "ClockWidgetObjectSize" + appWidgetId, "2x2");

                ZZZIAppWidgetUtil.updateWidget(context, appWidgetId, "2x2");

                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // The id must come back in the result for the host to keep the widget rather than
                // remove it.
                setResult(RESULT_OK, resultValue);

                finish();
            }
        });

        dialog = builder.create();
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
    }

    private void readExtras() {
        context = this;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            appWidgetProvider = extras.getString(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER);
            // Logs each extra's key, value and runtime class at error level.
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                Log.e(TAG, String.format("%s %s (%s)", key,
                        value.toString(), value.getClass().getName()));
            }
        }
    }
}
