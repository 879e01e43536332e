/*
 * Stand-in for the Facebook share dialog (a sign-in service, not rebuilt here): nothing is posted;
 * each photo handed on is logged with its size and caption.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

public class ShareDialog {
    public enum Mode {
        AUTOMATIC
    }

    public ShareDialog(Activity activity) {
    }

    public void show(SharePhotoContent content, Mode mode) {
        // Logs instead of opening Facebook's share screen.
        for (SharePhoto photo : content.getPhotos()) {
            Log.i("ShareDialog", "photo " + photo.getBitmap().getWidth() + "x" + photo.getBitmap().getHeight()
                    + " : " + photo.getCaption());
        }
    }
}
