/*
 * Configuration screen for a newly placed larger clock widget. It reads the widget id from the
 * launching intent and shows a list of the default alarm objects. On a pick it stores the chosen
 * alarmSeq and the size "3x3" in preferences under keys built from that id, draws the widget,
 * returns RESULT_OK with the id and finishes. The dialog can't be cancelled and the back key is
 * ignored, so choosing an item is the only way the activity ends by itself.
 */
package kr.dorsania.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import kr.dorsania.R;
import kr.dorsania.common.PreferenceUtil;
import kr.dorsania.common.ZZZILog;
import kr.dorsania.common.view.BaseActivity;
import kr.dorsania.model.AlarmObject;

public class ZZZIAppWidgetSelectActivity extends BaseActivity {

    private Context context = null;
    /**
     * Stays -1 if the launching intent has no extras; with extras but no id it becomes
     * INVALID_APPWIDGET_ID.
     */
    private int appWidgetId = -1;
    private String appWidgetProvider = null;

    private Dialog dialog = null;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        readExtras(); // Initialize instance variables to extras

        // readExtras must run first because it sets context, which the dialog builder uses.
        showSelectDialog();
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog that is still showing so its window does not outlive the activity.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void showSelectDialog() {
        final ArrayList<AlarmObject> alarmObjects = AlarmObject.getDefaultAlarmObjects();
        String[] selections = new String[alarmObjects.size()];
        // Item positions match list positions, so which in onClick indexes the same AlarmObject.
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
                pref.putInt(context, "ClockWidgetObject" + appWidgetId, alarmObjects.get(which).alarmSeq);
                pref.putString(context, "ClockWidgetObjectSize" + appWidgetId, "3x3");

                ZZZIAppWidgetUtil.updateWidget(context, appWidgetId, "3x3");

                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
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
        }
    }
}
