package unnamed;

import android.app.Service;

/**
 * Holds the running music service, so that the alarm screen can take it out of the foreground
 * when the screen closes.
 */
public class ServiceLifecycleHelper {
    /**
     * Holds only the last attached service; attach replaces any earlier one.
     */
    private static Service service;

    public static synchronized void attach(Service attached) {
        service = attached;
    }

    public static synchronized void detach() {
        service = null;
    }

    /**
     * Takes the attached service out of the foreground and removes its notification.
     */
    public static synchronized void release() {
        if (service != null) {
            // Neither stops the service nor drops the reference, which stays until detach(). true
            // also removes the notification.
            service.stopForeground(true);
        }
    }
}
