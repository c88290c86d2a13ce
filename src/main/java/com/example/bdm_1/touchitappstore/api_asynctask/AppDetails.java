package com.example.bdm_1.touchitappstore.api_asynctask;

import java.util.ArrayList;

public class AppDetails {
    private String id;
    private String iSFav;
    private String isApkFromServer;
    private String catId;
    private String catName;
    private String appname;
    private String image;
    private String appVideo;
    private ArrayList<String> screenshot;
    private String appDescription;
    private String apkLink;
    private String version;
    private String price;
    private String rank;
    private String count;
    private String download;
    private String createdApp;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getISFav() {
        return iSFav;
    }

    public void setISFav(String iSFav) {
        this.iSFav = iSFav;
    }

    public String getIsApkFromServer() {
        return isApkFromServer;
    }

    public void setIsApkFromServer(String isApkFromServer) {
        this.isApkFromServer = isApkFromServer;
    }

    public void setCatId(String catId) {
        this.catId = catId;
    }

    public String getCatName() {
        return catName;
    }

    public void setCatName(String catName) {
        this.catName = catName;
    }

    public String getAppname() {
        return appname;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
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

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getRank() {
        return rank;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getDownload() {
        return download;
    }

    public void setDownload(String download) {
        this.download = download;
    }

    public void setCreatedApp(String createdApp) {
        this.createdApp = createdApp;
    }
}
