/*
 * Small replacement for the AndPermission library, which no registry here serves.
 */
package com.yanzhenjie.permission.runtime;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Permission {
    public static final class Group {
        public static final String[] LOCATION = {"android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION"};
    }

    /**
     * The permissions' short names, as "ACCESS_FINE_LOCATION".
     */
    public static List<String> transformText(Context context, List<String> permissions) {
        List<String> names = new ArrayList<String>();
        for (String permission : permissions) {
            // Real library gives localized names like Location.
            names.add(permission.substring(permission.lastIndexOf('.') + 1));
        }
        return names;
    }
}
