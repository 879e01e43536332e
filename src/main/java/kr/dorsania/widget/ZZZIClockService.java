/*
 * Keeps the clock widgets current while the service runs: each start registers a receiver for the
 * system's once-a-minute time tick, which redraws every configured widget of both sizes. onDestroy
 * unregisters that receiver. START_STICKY asks the system to recreate the service after it is
 * killed.
 */
package kr.dorsania.widget;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

public class ZZZIClockService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        IntentFilter itf = new IntentFilter();
        itf.addAction(Intent.ACTION_TIME_TICK);
        // Time ticks reach only receivers registered at runtime, which is why a running service
        // holds this one.
        registerReceiver(timeTickReceiver, itf);

        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timeTickReceiver != null) {
            try {
                unregisterReceiver(timeTickReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            ZZZIAppWidgetUtil.updateWidget(context);
        }
    };
}
