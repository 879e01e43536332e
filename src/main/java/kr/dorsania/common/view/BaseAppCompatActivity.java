/*
 * Base for AppCompat activities: each one is locked to portrait, and the subclass's fully
 * qualified class name is stored in TAG and reported to ZZZIApplication.sendGAScreen on creation.
 */
package kr.dorsania.common.view;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import kr.dorsania.ZZZIApplication;
import kr.dorsania.common.ZZZILog;

public class BaseAppCompatActivity extends AppCompatActivity {
    protected String TAG = null;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = getClass().getName();

        // If setting the orientation fails, the error is logged and creation carries on.
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception e) {
            ZZZILog.e(e);
        }

        ZZZIApplication app = (ZZZIApplication) getApplication();
        app.sendGAScreen(TAG);
    }
}
