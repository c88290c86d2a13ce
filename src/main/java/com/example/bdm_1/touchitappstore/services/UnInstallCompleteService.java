package com.example.bdm_1.touchitappstore.services;

import android.content.Intent;

import com.example.bdm_1.touchitappstore.constants.Constants;
import com.loopj.android.http.RequestParams;

/**
 * Tells the backend that this user removed the package in the intent.
 */
public class UnInstallCompleteService extends BackendReportService {

    @Override
    protected String getEndpoint() {
        return "Uninstallapp.php";
    }

    @Override
    protected RequestParams getParams(Intent intent) {
        RequestParams params = new RequestParams();
        params.put("package_name", intent.getStringExtra(Constants.COM_PACKAGE_STRING));
        return params;
    }
}
