/*
 * Base for plain activities: on creation it stores the subclass's fully qualified class name in
 * TAG and reports it to ZZZIApplication.sendGAScreen.
 */
package kr.dorsania.common.view;

import android.app.Activity;
import android.os.Bundle;

import kr.dorsania.ZZZIApplication;

public class BaseActivity extends Activity {
    public String TAG = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = getClass().getName();
        ZZZIApplication app = (ZZZIApplication) getApplication();
        app.sendGAScreen(TAG);
    }
}
