/*
 * Takes the package name from the received intent's data string and starts InstallCompleteService
 * with it as the COM_PACKAGE_STRING extra.
 */
package com.example.bdm_1.touchitappstore.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.example.bdm_1.touchitappstore.constants.Constants;
import com.example.bdm_1.touchitappstore.services.InstallCompleteService;

public class AppInstalledReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Logs
        Log.e("Package---", intent.getDataString());

        // Keeps only the text after the last colon, so a data string such as "package:com.foo"
        // gives "com.foo" and the scheme prefix is dropped.
        String packageName = intent.getDataString().substring(intent.getDataString().lastIndexOf(":") + 1);

        Intent i = new Intent(context, InstallCompleteService.class);
        i.putExtra(Constants.COM_PACKAGE_STRING, packageName);
        context.startService(i);
    }
}
