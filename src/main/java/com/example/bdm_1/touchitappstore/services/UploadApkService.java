/*
 * Builds an upload of the app id and the APK file named by the intent's extras. When the file
 * cannot be opened, getParams returns null and the base service stops without sending anything.
 */
package com.example.bdm_1.touchitappstore.services;

import android.content.Intent;

import com.example.bdm_1.touchitappstore.constants.Constants;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Uploads an APK that was downloaded from outside the store, so that the backend hosts it for
 * that app from then on.
 */
public class UploadApkService extends BackendReportService {

    @Override
    protected String getEndpoint() {
        return "Uploadapk.php";
    }

    @Override
    protected RequestParams getParams(Intent intent) {
        RequestParams params = new RequestParams();
        params.put("appid", intent.getStringExtra(Constants.COM_APP_ID));
        try {
            params.put("apk", new File(intent.getStringExtra(Constants.COM_APK_FILE_PATH)));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        return params;
    }
}
