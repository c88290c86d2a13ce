package com.example.bdm_1.touchitappstore.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.example.bdm_1.touchitappstore.services.UnInstallCompleteService;

public class AppUnInstalledReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // Logs
        Log.e("Package---", intent.getDataString());

        String packageName = intent.getDataString().substring(intent.getDataString().lastIndexOf(":") + 1);

        Intent intentResponse = new Intent();
        intentResponse.setAction("com.touchit.apk.uninstalled");
        intentResponse.putExtra("communication_package", packageName);
        context.sendBroadcast(intentResponse);

        Intent i = new Intent(context, UnInstallCompleteService.class);
        i.putExtra("communication_package", packageName);
        context.startService(i);
    }
}
