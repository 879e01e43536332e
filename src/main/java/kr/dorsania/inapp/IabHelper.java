/*
 * Checks Play billing support. startSetup binds the billing service with an explicit intent. When
 * the service connects, the callback asks isBillingSupported for "inapp", wraps the code in an
 * IabResult, unbinds, and hands the result to the listener. If the bind itself fails, the listener
 * gets a billing-unavailable result at once instead. Debug messages go to ZZZILog only after
 * enableDebugLogging turns them on, under the tag given there.
 */
package kr.dorsania.inapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import kr.dorsania.common.ZZZILog;

/**
 * Sets up Play billing: binds its service and asks whether in-app items are supported.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;

    private final Context context;
    private boolean debugLog = false;
    private String debugTag = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * Purchases are not verified here, so the public key is not used.
     */
    public IabHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable, String tag) {
        debugLog = enable;
        debugTag = tag;
    }

    private void logDebug(String msg) {
        if (debugLog) ZZZILog.d(debugTag, msg);
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                logDebug("Billing service connected.");
                IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try {
                    // 3 is the billing API version asked about; any answer other than 0 gives a
                    // failed result that carries that code.
                    int response = service.isBillingSupported(3, context.getPackageName(), "inapp");
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "Error checking for billing v3 support.");
                } catch (RemoteException e) {
                    // A failed remote call gets -1001, a code the helper uses for itself, so
                    // isSuccess() is false.
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                // The service is unbound once the answer is in, so no connection stays open after
                // setup reports.
                context.unbindService(this);
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // setPackage makes the intent explicit, which Android requires for bindService.
        serviceIntent.setPackage("com.android.vending");
        // When bindService returns false, no connection callback will come, so the listener is
        // answered here with code 3.
        if (!context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }
}
