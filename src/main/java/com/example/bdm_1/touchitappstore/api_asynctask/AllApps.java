/*
 * Carries one app as the feeds describe it, with every value held as a String, flags such as
 * favourite, installed and downloading included. AppDetails extends it with what the details view
 * adds.
 */
package com.example.bdm_1.touchitappstore.api_asynctask;

public class AllApps {
    private String id;
    /**
     * The flags are strings, so callers compare text rather than test a boolean, and this class
     * gives no text a meaning.
     */
    private String iSFav;
    private String iSInstalled;
    private String isDownloading;
    private String catName;
    private String appname;
    private String image;
    private String version;
    /**
     * Rank is text too, so ordering needs parsing first: compared as strings, "10" sorts before
     * "9".
     */
    private String rank;
    private String download;
    private String packageName;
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

    public String getISInstalled() {
        return iSInstalled;
    }

    public void setISInstalled(String iSInstalled) {
        this.iSInstalled = iSInstalled;
    }

    public String getIsDownloading() {
        return isDownloading;
    }

    public void setIsDownloading(String isDownloading) {
        this.isDownloading = isDownloading;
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

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getRank() {
        return rank;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }

    public String getDownload() {
        return download;
    }

    public void setDownload(String download) {
        this.download = download;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setCreatedApp(String createdApp) {
        this.createdApp = createdApp;
    }
}
