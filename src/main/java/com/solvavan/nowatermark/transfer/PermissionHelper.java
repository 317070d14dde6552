/*
 * Checks and requests Android runtime permissions for one activity. A request asks only for the
 * permissions not yet granted and stores its request code, which filterGranted uses to accept only
 * the matching result.
 */
package com.solvavan.nowatermark.transfer;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class PermissionHelper {

    private Activity activity;
    private int requestCode;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * True only when every permission is granted; an empty array gives true.
     */
    public boolean hasPermissions(String[] permissions) {
        ArrayList<String> temp = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                temp.add(permission);
            }
        }

        return temp.size() == 0;
    }

    /**
     * Returns true with no dialog when all are granted. Otherwise it asks for the ungranted ones
     * and returns false, and the answer arrives later through the activity.
     */
    public boolean requestPermissions(String[] permissions, int requestCode) {
        ArrayList<String> temp = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                temp.add(permission);
            }
        }

        if (temp.size() == 0) {
            return true;
        }

        doRequest(temp.toArray(new String[0]), requestCode);
        return false;
    }

    /**
     * Returns the permissions that were denied. Another request code or an empty list gives an
     * empty array, and grants must be at least as long as permissions.
     */
    public String[] filterGranted(int requestCode, String[] permissions, int[] grants) {
        if (requestCode != this.requestCode || permissions.length <= 0) {
            return new String[]{};
        }

        ArrayList<String> temp = new ArrayList<>();
        for (int i = 0; i < permissions.length; ++i) {
            if (grants[i] != PackageManager.PERMISSION_GRANTED) {
                temp.add(permissions[i]);
            }
        }

        return temp.toArray(new String[]{});
    }

    public void doRequest(String[] permissions, int requestCode) {
        this.requestCode = requestCode;
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
