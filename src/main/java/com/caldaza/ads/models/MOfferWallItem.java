/*
 * One offer wall entry read from JSON. Missing strings become empty and coin becomes 0. bannerData
 * stays null until setBannerData.
 */
package com.caldaza.ads.models;

import org.json.JSONObject;

public class MOfferWallItem {
    private String name;
    private String bannerUrl;
    private byte[] bannerData;
    private String appIconUrl;
    private String countDownloaded;
    private int coin;
    private String packageName;
    private String openUrl;

    MOfferWallItem(JSONObject json) {
        name = json.optString("name");
        bannerUrl = json.optString("banner_url");
        appIconUrl = json.optString("app_icon_url");
        // Kept as a string; when the key is absent it reads "0" rather than "".
        countDownloaded = json.optString("count_downloaded", "0");
        coin = json.optInt("coin");
        packageName = json.optString("package_name");
        openUrl = json.optString("open_url");
    }

    public String getName() {
        return name;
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

    public String getAppIconUrl() {
        return appIconUrl;
    }

    public String getCountDownloaded() {
        return countDownloaded;
    }

    public int getCoin() {
        return coin;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getOpenUrl() {
        return openUrl;
    }
}
