/*
 * Application subclass that stores its application context and a static reference to itself in
 * onCreate; getInstance returns that reference, so it is null if read before onCreate runs.
 */
package com.example.bdm_1.touchitappstore;

import android.app.Application;
import android.content.Context;

@SuppressWarnings("unused")
public class TouchItApp extends Application {
    public static final String API_BASE_URL = "http://store-api.example/api/";
    private Context appContext;
    private static TouchItApp mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        mInstance = this;
    }

    public Context getAppContext() {
        return appContext;
    }

    public static synchronized TouchItApp getInstance() {
        return mInstance;
    }
}
