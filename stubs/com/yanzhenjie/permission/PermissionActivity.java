/*
 * Small replacement for the AndPermission library, which no registry here serves: the see-through
 * activity that asks the system for a request's missing permissions and hands the user's answer
 * back to the request.
 */
package com.yanzhenjie.permission;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

public class PermissionActivity extends Activity {
    static AndPermission.Runtime request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCompat.requestPermissions(this, request.permissions.toArray(new String[0]), 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        finish();
        request.answer();
    }
}
