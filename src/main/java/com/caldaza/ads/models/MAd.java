/*
 * Parses the popup ad reply from a JSON string. Only non-object text makes the constructor throw
 * JSONException. A missing field becomes optInt's 0 or optString's empty string, so hasError is
 * false when "error" is absent.
 */
package com.caldaza.ads.models;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class MAd {
    private int status;
    private String error;
    private int popupType;
    private String showAdsUrl;
    private String pubKeyAdmob;
    private ArrayList<MAdItem> adItems = new ArrayList<>();

    public MAd(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        status = jsonObject.optInt("status");
        error = jsonObject.optString("error");
        popupType = jsonObject.optInt("popup_type");
        showAdsUrl = jsonObject.optString("show_ads_url");
        pubKeyAdmob = jsonObject.optString("pub_key_admob");
        JSONArray ads = jsonObject.optJSONArray("ads");
        // A missing "ads" array yields an empty list. Entries that are not JSON objects are
        // skipped, so list positions may differ from the reply's.
        for (int i = 0; ads != null && i < ads.length(); i++) {
            JSONObject item = ads.optJSONObject(i);
            if (item != null) {
                adItems.add(new MAdItem(item));
            }
        }
    }

    public int getStatus() {
        return status;
    }

    public boolean hasError() {
        return !TextUtils.isEmpty(error);
    }

    public String getError() {
        return error;
    }

    public int getPopupType() {
        return popupType;
    }

    public String getShowAdsUrl() {
        return showAdsUrl;
    }

    public String getPubKeyAdmob() {
        return pubKeyAdmob;
    }

    public ArrayList<MAdItem> getAdItems() {
        return adItems;
    }
}
