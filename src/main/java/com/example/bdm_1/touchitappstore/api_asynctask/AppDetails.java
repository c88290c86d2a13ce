/*
 * Inherits every AllApps field and getter and adds more strings plus one list. catId, appVideo and
 * price can be set but are not read back through this class.
 */
package com.example.bdm_1.touchitappstore.api_asynctask;

import java.util.ArrayList;

/**
 * An app with what its details screen shows beyond the feeds' fields.
 */
public class AppDetails extends AllApps {
    private String isApkFromServer;
    private String catId;
    private String appVideo;
    /**
     * This stays null until setScreenshot is called. getScreenshot returns the same list, so
     * changes made through it change this object.
     */
    private ArrayList<String> screenshot;
    private String appDescription;
    private String apkLink;
    private String price;
    private String count;

    public String getIsApkFromServer() {
        return isApkFromServer;
    }

    public void setIsApkFromServer(String isApkFromServer) {
        this.isApkFromServer = isApkFromServer;
    }

    public void setCatId(String catId) {
        this.catId = catId;
    }

    public void setAppVideo(String appVideo) {
        this.appVideo = appVideo;
    }

    public ArrayList<String> getScreenshot() {
        return screenshot;
    }

    public void setScreenshot(ArrayList<String> screenshot) {
        this.screenshot = screenshot;
    }

    public String getAppDescription() {
        return appDescription;
    }

    public void setAppDescription(String appDescription) {
        this.appDescription = appDescription;
    }

    public String getApkLink() {
        return apkLink;
    }

    public void setApkLink(String apkLink) {
        this.apkLink = apkLink;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }
}
