/*
 * Small replacement for the AndPermission library, which no registry here serves: a request
 * asks the system for the permissions not granted yet (through PermissionActivity) and calls
 * onGranted when all are, else onDenied; setting() opens this app's page in the system settings.
 */
package com.yanzhenjie.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AndPermission {
    private final Context context;

    private AndPermission(Context context) {
        this.context = context;
    }

    public static AndPermission with(Context context) {
        return new AndPermission(context);
    }

    public Runtime runtime() {
        return new Runtime();
    }

    /**
     * True when one of the permissions is denied and the system will not ask for it again.
     */
    public static boolean hasAlwaysDeniedPermission(Activity activity, List<String> permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This request offers only permission, onGranted, onDenied and setting, while the library's
     * runtime request also accepts a rationale to show before asking again.
     */
    public class Runtime {
        final List<String> permissions = new ArrayList<String>();
        private Action<List<String>> granted;
        private Action<List<String>> denied;

        public Runtime permission(String... permissions) {
            this.permissions.addAll(Arrays.asList(permissions));
            return this;
        }

        public Runtime onGranted(Action<List<String>> granted) {
            this.granted = granted;
            return this;
        }

        public Runtime onDenied(Action<List<String>> denied) {
            this.denied = denied;
            return this;
        }

        public void start() {
            if (refused().isEmpty()) {
                answer();
            } else {
                PermissionActivity.request = this;
                context.startActivity(new Intent(context, PermissionActivity.class)
                        .addFlags(context instanceof Activity ? 0 : Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }

        private List<String> refused() {
            List<String> refused = new ArrayList<String>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    refused.add(permission);
                }
            }
            return refused;
        }

        void answer() {
            List<String> refused = refused();
            if (refused.isEmpty()) {
                if (granted != null) granted.onAction(permissions);
            } else if (denied != null) {
                denied.onAction(refused);
            }
        }

        public Setting setting() {
            return new Setting();
        }
    }

    public class Setting {
        public void start(int requestCode) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.getPackageName(), null));
            ((Activity) context).startActivityForResult(intent, requestCode);
        }
    }
}
