/*
 * Runs on a worker thread each time it is started, asks the instance ID service for a messaging
 * token tied to the sender ID from string resources, and stores it in preferences through
 * saveToken. It then sends a local REGISTRATION_COMPLETE broadcast whether or not a token was
 * obtained, so a listener cannot rely on the broadcast alone to know a token exists.
 */
package kr.dorsania.common.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import kr.dorsania.R;
import kr.dorsania.common.PreferenceUtil;

public class RegistrationIntentService extends IntentService {

    /**
     * Also passed to IntentService as the name of its worker thread.
     */
    private static final String TAG = "RegIntentService";
    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Log.i(TAG, "GCM Registration Token: " + token);
            saveToken(token);
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
        }
        // Notify listeners that registration has completed.
        Intent registrationComplete = new Intent("REGISTRATION_COMPLETE");
        // Sent after the try block, so a failed fetch still signals completion with no token
        // saved.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Persist token to the local preferences.
     *
     * @param token The new token.
     */
    private void saveToken(String token) {
        PreferenceUtil.getInstance().putString(getApplicationContext(), "zzzi_gcm_token", token);
    }
}
