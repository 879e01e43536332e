package kr.dorsania;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import kr.dorsania.common.ZZZILog;

/**
 * Starts what every screen and service relies on. Analytics is not part of this build: screens
 * and events are logged.
 */
public class ZZZIApplication extends Application {
    private static ZZZIApplication application;

    public static ZZZIApplication getApplication() {
        return application;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public void sendGAScreen(String screenName) {
        ZZZILog.i("GA", "screen : ", screenName);
    }

    public static void sendGAEvent(String category, String action, String label) {
        ZZZILog.i("GA", "event : ", category, ", ", action, ", ", label);
    }
}
