/*
 * Runs one runtime permission request at a time for an activity. requestPermission either calls
 * the callback at once or stores it and asks the system. The activity must forward the result to
 * onPermissionResult, which calls the stored callback only when the permission was granted.
 */
package com.meldator.corp.copytools.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionHelper {
    public interface PermissionHelperHost {
        PermissionHelper getPermissionHelper();
    }

    public interface PermissionCallback {
        void onPermissionGranted();
    }

    private Activity activity;
    private int requestCode = 0;
    private PermissionCallback callback;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * A new request replaces any stored callback, since every request uses request code 0.
     */
    public void requestPermission(String permission, PermissionCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            this.callback = callback;
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        } else {
            this.callback = null;
            callback.onPermissionGranted();
        }
    }

    public void onPermissionResult(int requestCode, int[] grantResults) {
        // The callback is dropped after any matching result, so a denial never calls it and a
        // repeated result is ignored.
        if (requestCode == this.requestCode && callback != null) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                callback.onPermissionGranted();
            this.callback = null;
        }
    }
}
