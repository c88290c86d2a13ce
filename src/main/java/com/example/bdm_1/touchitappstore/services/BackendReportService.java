/*
 * Each start sends one POST. onStartCommand asks the subclass for params and endpoint, adds the
 * saved user id and posts through one client shared by all subclasses. Both the success and the
 * failure callback stop that start, and a null from getParams stops it without sending. Nothing
 * binds to this service.
 */
package com.example.bdm_1.touchitappstore.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.example.bdm_1.touchitappstore.TouchItApp;
import com.example.bdm_1.touchitappstore.constants.Constants;
import com.example.bdm_1.touchitappstore.utils.PreferenceHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

/**
 * Tells the backend at TouchItApp.API_BASE_URL something this user's device did, with the user id
 * from preferences, and stops once the backend has answered.
 */
public abstract class BackendReportService extends Service {

    private static final String REQ_USER_ID = "userid";

    /**
     * Static, so every report from every subclass goes through this same client.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    // The endpoint under TouchItApp.API_BASE_URL
    protected abstract String getEndpoint();

    // The values to send besides the user id; null when the intent carries nothing to send
    protected abstract RequestParams getParams(Intent intent);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        RequestParams params = getParams(intent);
        if (params == null) {
            // stopSelf(startId) stops the service only if no later start has arrived, so
            // overlapping reports keep it alive until the newest one is answered.
            stopSelf(startId);
            // With START_NOT_STICKY, the system does not restart the service for this start if the
            // process is killed, so a report still in flight is dropped.
            return START_NOT_STICKY;
        }
        params.put(REQ_USER_ID, PreferenceHelper.getString(Constants.APP_PREFERENCE_KEY_USER_ID, "USER ID"));
        client.post(TouchItApp.API_BASE_URL + getEndpoint(), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.e("success", getEndpoint() + " " + statusCode);
                stopSelf(startId);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.e("fail", getEndpoint() + " " + statusCode);
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }
}
