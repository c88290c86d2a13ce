/*
 * Asks for one runtime permission at a time, from an activity or a fragment, and can show a
 * rationale toast first. isPermissionGranted reads one permission's outcome back out of the result
 * arrays.
 */
package com.example.bdm_1.touchitappstore.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.widget.Toast;

public class PermissionUtils {

    public static void requestPermission(Activity activity, int requestCode, String permission,
                                         String rationaleMessage, boolean showRationale) {
        // The toast shows only when the caller asks for it and Android reports that the user
        // declined before. The request is made either way.
        if (showRationale && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            Toast.makeText(activity, rationaleMessage, Toast.LENGTH_LONG).show();
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    // The fragment asks for itself, so that its own onRequestPermissionsResult receives the answer
    public static void requestPermission(Fragment fragment, int requestCode, String permission,
                                         String rationaleMessage, boolean showRationale) {
        if (showRationale && fragment.shouldShowRequestPermissionRationale(permission)) {
            Toast.makeText(fragment.getActivity(), rationaleMessage, Toast.LENGTH_LONG).show();
        }
        fragment.requestPermissions(new String[]{permission}, requestCode);
    }

    public static boolean isPermissionGranted(String[] permissions, int[] grantResults, String permission) {
        // Scans to the end of the shorter array. A cancelled request arrives with empty arrays,
        // and a permission not in the list falls through; both give false.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (permissions[i].equals(permission)) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        return false;
    }
}
