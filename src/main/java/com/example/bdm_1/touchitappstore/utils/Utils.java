/*
 * Static helpers for screens: a connectivity check, hiding the keyboard, one app-wide progress
 * dialog, swapping a fragment into a container, and a device id. showProgressDialog and
 * dismissProgressDialog work as a pair around a request and share the static dialog.
 */
package com.example.bdm_1.touchitappstore.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class Utils {

    // One dialog shared by every screen that shows progress through this class
    private static ProgressDialog progressDialog = null;

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline, and so does a network that is
        // still connecting.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void hideSoftKeyboard(Activity activity, View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showProgressDialog(Context context, String msg) {
        // Any dialog still up from an earlier call is closed first, so at most one shows and a new
        // screen's dialog replaces the old one.
        dismissProgressDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(msg);
        // Back cannot close it, so only dismissProgressDialog ends it, and every request path has
        // to reach that call.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Can be called any number of times; with nothing showing it only clears the field.
     */
    public static void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    public static void navigateToFragment(FragmentActivity activity, Fragment fragment, int containerId) {
        // replace without addToBackStack keeps no entry for Back. commit() schedules the change on
        // the main thread rather than running it at once.
        activity.getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commit();
    }

    // Asked for only once READ_PHONE_STATE is granted; a device without a telephony id gives its Android id
    @SuppressWarnings({"deprecation", "MissingPermission", "HardwareIds"})
    public static String getDeviceId(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = telephonyManager.getDeviceId();
        if (deviceId == null) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return deviceId;
    }
}
