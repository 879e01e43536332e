package kr.dorsania;

import android.app.Application;
import android.content.Intent;
import android.os.Build;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import kr.dorsania.common.ZZZILog;
import kr.dorsania.common.gcm.RegistrationIntentService;
import kr.dorsania.common.notification.NotificationUtil;

/**
 * Starts what every screen and service relies on: the notification channel, the image loader and
 * the push registration. Analytics is not part of this build: screens and events are logged.
 */
public class ZZZIApplication extends Application {
    /**
     * Set in onCreate, so it is null before the Application starts.
     */
    private static ZZZIApplication application;

    public static ZZZIApplication getApplication() {
        return application;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        // Channels exist only from Android O, where a notification without one is not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationUtil.createChannel(this);
        }
        // ImageLoader must be initialised before any screen asks it for an image.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        try {
            startService(new Intent(this, RegistrationIntentService.class));
        } catch (IllegalStateException e) {
            // A process started in the background, as for an alarm, may not start services; the
            // next start in the foreground registers.
            ZZZILog.e("ZZZIApplication", e);
        }
    }

    /**
     * This only logs; no screen view is sent anywhere.
     */
    public void sendGAScreen(String screenName) {
        ZZZILog.i("GA", "screen : ", screenName);
    }

    /**
     * This only logs; no event is sent anywhere.
     */
    public static void sendGAEvent(String category, String action, String label) {
        ZZZILog.i("GA", "event : ", category, ", ", action, ", ", label);
    }
}
