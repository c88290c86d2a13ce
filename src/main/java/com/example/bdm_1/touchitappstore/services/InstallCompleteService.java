/*
 * Fills the report for an installed app: the Installapp.php endpoint and the package name from the
 * intent's COM_PACKAGE_STRING extra. BackendReportService adds the user id and sends it.
 */
package com.example.bdm_1.touchitappstore.services;

import android.content.Intent;

import com.example.bdm_1.touchitappstore.constants.Constants;
import com.loopj.android.http.RequestParams;

/**
 * Tells the backend that this user installed the package in the intent.
 */
public class InstallCompleteService extends BackendReportService {

    @Override
    protected String getEndpoint() {
        return "Installapp.php";
    }

    @Override
    protected RequestParams getParams(Intent intent) {
        RequestParams params = new RequestParams();
        params.put("package_name", intent.getStringExtra(Constants.COM_PACKAGE_STRING));
        return params;
    }
}
