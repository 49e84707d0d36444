/*
 * One banner of a popup ad. Text fields come from the JSON, where missing keys become empty
 * strings. bannerData is filled later through its setter.
 */
package com.caldaza.ads.models;

import android.net.Uri;

import org.json.JSONObject;

public class MAdItem {
    private String bannerUrl;
    /**
     * Null until setBannerData is called.
     */
    private byte[] bannerData;
    private String title;
    private int coin;
    /**
     * The empty default means the no-argument instance parses to an empty Uri.
     */
    private String externalUrl = "";
    private String packageName;
    private String clickUrl;

    public MAdItem() {
    }

    /**
     * Package-private; MAd creates instances while parsing.
     */
    MAdItem(JSONObject json) {
        bannerUrl = json.optString("banner_url");
        title = json.optString("title");
        coin = json.optInt("coin");
        externalUrl = json.optString("external_url");
        packageName = json.optString("package_name");
        clickUrl = json.optString("click_url");
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public byte[] getBannerData() {
        return bannerData;
    }

    public void setBannerData(byte[] bannerData) {
        this.bannerData = bannerData;
    }

    public Uri getExternalUri() {
        return Uri.parse(externalUrl);
    }

    public String getTitle() {
        return title;
    }

    public int getCoin() {
        return coin;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getClickUrl() {
        return clickUrl;
    }
}
