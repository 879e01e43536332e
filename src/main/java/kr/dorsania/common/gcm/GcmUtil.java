package kr.dorsania.common.gcm;

import okhttp3.MediaType;

import org.json.JSONObject;

import unnamed.SendMessageTask;

/**
 * This is Utility for GCM.
 */
public class GcmUtil {
    public static final String TAG = "GcmUtil";

    /**
     * Placeholder value; it is not read anywhere in this class.
     */
    public static final String API_KEY = "YOUR_GCM_API_KEY";
    public static final String GCM_URL = "https://gcm-http.googleapis.com/gcm/send";
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * This is method for send Message to someone
     *
     * @param message
     * @param token
     */
    public static void sendMessage(String message, String token) {
        // Sending runs on a background task, so this returns before the message is delivered.
        new SendMessageTask(message, token).execute();
    }

    /**
     * This is method for making payload for GCM message
     *
     * @param token   receiver of the message
     * @param message message text
     * @return JSON payload
     */
    public static String buildPayload(String token, String message) {

        return buildJsonPayload(token, message);
    }

    /**
     * Both values pass through JSONObject.quote, so quotes or backslashes in them cannot break the
     * JSON. Output looks like { "data": {"message": "hi"},"to": "abc"}.
     */
    private static String buildJsonPayload(String deviceToken, String message) {

        StringBuilder json = new StringBuilder();
        json.append("{ ").append("\"data\": {");
        json.append("\"message\": " + JSONObject.quote(message) + "},");
        json.append("\"" + "to" + "\"" + ": " + JSONObject.quote(deviceToken));
        json.append("}");
        return json.toString();
    }
}
