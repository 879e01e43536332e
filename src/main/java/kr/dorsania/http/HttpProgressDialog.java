/*
 * Provides a progress dialog styled by R.style.Progress with the progress_bar layout, mostly used
 * through static helpers that catch and log exceptions. show creates, configures and displays it,
 * and returns null if any step throws, so callers must check for null; the dialog does not cancel
 * on an outside touch. The instance dismiss and the static dismiss both log exceptions instead of
 * throwing, and the static form also accepts null or a dialog that is not showing.
 */
package kr.dorsania.http;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import kr.dorsania.R;
import kr.dorsania.common.ZZZILog;

/**
 * HTTP process progress dialog
 */
public class HttpProgressDialog extends Dialog {

    private static final String TAG = HttpProgressDialog.class.getSimpleName();

    public HttpProgressDialog(Context context) {
        super(context, R.style.Progress);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progress_bar);
    }

    public static HttpProgressDialog show(Context cntx) {
        // Cancelable, with no message and no cancel listener.
        return show(cntx, null, true, null);
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Exception e) {
            ZZZILog.e(TAG, e);
        }
    }

    public static HttpProgressDialog show(Context cntx, String message, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        HttpProgressDialog dialog = null;
        try {
            dialog = new HttpProgressDialog(cntx);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(cancelable);
            dialog.setOnCancelListener(cancelListener);
            dialog.show();
        } catch (Exception e) {
            ZZZILog.e(TAG, e);
            dialog = null;
        }
        return dialog;
    }

    public static void dismiss(Dialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            ZZZILog.e(TAG, e);
        }
    }
}
