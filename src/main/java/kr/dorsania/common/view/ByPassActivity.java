/*
 * Forwards to ZZZIAlarmActivity without showing anything. It copies the alarm and from extras, as
 * given or null, into a new intent with the same task flags the alarm notification uses. It then
 * starts that intent and finishes itself at once.
 */
package kr.dorsania.common.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import kr.dorsania.ZZZIAlarmActivity;
import kr.dorsania.model.AlarmInfo;

public class ByPassActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlarmInfo info = getIntent().getParcelableExtra("intent.extra.alarm");
        String from = getIntent().getStringExtra("from");

        Intent alarmIntent = new Intent(this, ZZZIAlarmActivity.class);
        alarmIntent.putExtra("intent.extra.alarm", info);
        alarmIntent.putExtra("from", from);
        alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(alarmIntent);
        finish();
    }
}
