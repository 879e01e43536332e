/*
 * Runs one form POST on a background thread through the HttpManager singleton and hands an
 * HttpResult to a caller callback on the UI thread. onPreExecute may show a cancelable progress
 * dialog whose cancel listener is this task, doInBackground turns the raw reply into a result
 * code, and onPostExecute closes the dialog before calling back. Cancelling the dialog cancels the
 * task, and AsyncTask then runs onCancelled, which delivers code -9000, in place of onPostExecute.
 * The first map passed to execute holds the request fields, and HttpManager adds entries to it.
 */
package kr.dorsania.http;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.util.LinkedHashMap;

import kr.dorsania.common.ZZZILog;
import kr.dorsania.http.HttpManager.SimpleHttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpAsyncTask extends AsyncTask<LinkedHashMap<String, String>, Integer, HttpResult> implements DialogInterface.OnCancelListener {
    private static final String TAG = HttpAsyncTask.class.getSimpleName();

    private Context context = null;
    private HttpCallback callback = null;
    private String url = null;
    /**
     * When true, onPreExecute shows a dialog; the four-argument constructor can turn it off.
     */
    private boolean showProgress = true;
    /**
     * Stays null if progress is off or the dialog failed to show, which onPostExecute and
     * isProgressShowing check.
     */
    private Dialog progressDialog = null;

    /**
     * Constructor
     *
     * @param _cntx
     * @param url
     */
    public HttpAsyncTask(Context _cntx, String url, HttpCallback callback) {
        this(_cntx, url, callback, true);
    }

    /**
     * Constructor
     *
     * @param _cntx
     * @param url
     * @param showProgress
     */
    public HttpAsyncTask(Context _cntx, String url, HttpCallback callback, boolean showProgress) {
        this.context = _cntx;
        this.url = url;
        this.callback = callback;
        this.showProgress = showProgress;
    }

    @Override
    protected HttpResult doInBackground(LinkedHashMap<String, String>... params) {
        Thread.currentThread().setName(TAG);

        HttpResult hr = null;
        try {
            // With no map passed, the result is null and the callback receives null.
            if (params == null || params.length < 1)
                return hr;

            LinkedHashMap<String, String> uriParam = params[0];

            // A null response covers no network, a send failure, a missing entity or an unreadable
            // body, and all of these become HTTP_STATUS_NO_NETWORK (-2000).
            SimpleHttpResponse result = HttpManager.getInstance().requestData(context, HttpManager.HTTP_METHOD_POST, url, uriParam);
            if (result == null) {
                hr = new HttpResult(HttpManager.HTTP_STATUS_NO_NETWORK);
            } else if (result.getHttpStatusCode() == HttpManager.HTTP_STATUS_OK) {
                try {
                    String jsonString = result.getHttpResponseBodyAsString();
                    JSONObject jObj = new JSONObject(jsonString);
                    int resNo;
                    try {
                        // The server may send response_no as a number or as a numeric string; the
                        // fallback parses the string, so "100" becomes 100.
                        resNo = jObj.getInt("response_no");
                    } catch (JSONException e) {
                        resNo = Integer.valueOf(jObj.getString("response_no"));
                    }
                    String resMsg = jObj.optString("response_msg");

                    hr = new HttpResult(resNo);
                    hr.setResponseMsg(resMsg);
                    hr.setData(jObj);
                } catch (Exception e) {
                    ZZZILog.e("HttpAsyncTask", e);
                    // A body that is not JSON, or one without a usable response_no, gives code
                    // -3000 with the raw body as the message.
                    hr = new HttpResult(-3000);
                    hr.setResponseMsg(result.getHttpResponseBodyAsString());
                }
            } else {
                // Any status other than 200, for example 500, becomes -401 with the body as the
                // message.
                hr = new HttpResult(-401);
                hr.setResponseMsg(result.getHttpResponseBodyAsString());
            }
        } catch (Exception e) {
            // An exception here leaves hr null, so the callback receives null.
            ZZZILog.e(this.getClass().getSimpleName(), e);
        }
        return hr;
    }

    @Override
    protected void onPreExecute() {
        if (showProgress) {
            progressDialog = HttpProgressDialog.show(context, null, true, this);
        }
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(HttpResult result) {
        super.onPostExecute(result);
        if (this.progressDialog != null) {
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                ZZZILog.d(TAG, e);
            }
        }
        // Exceptions thrown by the callback are logged and not rethrown.
        if (this.callback != null) {
            try {
                this.callback.onCallback(result);
            } catch (Exception e) {
                ZZZILog.e(TAG, e);
            }
        }
    }

    /**
     * @see android.content.DialogInterface.OnCancelListener#onCancel(DialogInterface)
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // cancel(true) also interrupts the worker thread; AsyncTask then calls onCancelled instead
        // of onPostExecute.
        this.cancel(true);
    }

    /**
     * @see android.os.AsyncTask#onCancelled()
     */
    @Override
    protected void onCancelled() {
        ZZZILog.i(this.getClass().getSimpleName(), "onCancelled()");

        // -9000 marks a cancelled request, apart from the network (-2000), parse (-3000) and
        // status (-401) codes.
        HttpResult hr = new HttpResult(-9000);
        if (this.callback != null) {
            try {
                this.callback.onCallback(hr);
            } catch (Exception e) {
                ZZZILog.e(TAG, e);
            }
        }
    }

    public boolean isProgressShowing() {
        if (progressDialog != null) {
            return progressDialog.isShowing();
        } else {
            return false;
        }
    }

    public interface HttpCallback {
        public void onCallback(HttpResult result);
    }
}
