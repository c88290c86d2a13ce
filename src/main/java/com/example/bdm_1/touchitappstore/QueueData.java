/*
 * Plain holder for four string values about one app (id, link, name and a server-APK flag); every
 * field starts as null and the accessors only read or write the field, with no checks or
 * conversion.
 */
package com.example.bdm_1.touchitappstore;

public class QueueData {
    String appId = null;
    String appLink = null;
    String appName = null;
    /**
     * Kept as a String, not a boolean, and stays null until its setter runs.
     */
    String isApkFromServer = null;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppLink(String appLink) {
        this.appLink = appLink;
    }

    public String getAppLink() {
        return appLink;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppName() {
        return appName;
    }

    public String getIsApkFromServer() {
        return isApkFromServer;
    }

    public void setIsApkFromServer(String isApkFromServer) {
        this.isApkFromServer = isApkFromServer;
    }
}
