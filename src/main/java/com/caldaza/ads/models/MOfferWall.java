/*
 * Parses an offer wall reply: status, error text and slide time, plus two item lists, featured and
 * regular. Both lists come from parseItems, so they are never null, and missing fields become 0 or
 * empty strings.
 */
package com.caldaza.ads.models;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class MOfferWall {
    private int status;
    private String error;
    private int autoSlideTime;
    private ArrayList<MOfferWallItem> featuredItems;
    private ArrayList<MOfferWallItem> items;

    public MOfferWall(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        status = jsonObject.optInt("status");
        error = jsonObject.optString("error");
        autoSlideTime = jsonObject.optInt("auto_slide_time");
        featuredItems = parseItems(jsonObject.optJSONArray("featured"));
        items = parseItems(jsonObject.optJSONArray("items"));
    }

    /**
     * A null array gives an empty list. Elements that are not objects are skipped.
     */
    private static ArrayList<MOfferWallItem> parseItems(JSONArray array) {
        ArrayList<MOfferWallItem> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                list.add(new MOfferWallItem(item));
            }
        }
        return list;
    }

    public int getStatus() {
        return status;
    }

    /**
     * True only for a non-empty error string; an absent key reads as "".
     */
    public boolean hasError() {
        return !TextUtils.isEmpty(error);
    }

    public String getError() {
        return error;
    }

    public int getAutoSlideTime() {
        return autoSlideTime;
    }

    public ArrayList<MOfferWallItem> getFeaturedItems() {
        return featuredItems;
    }

    /**
     * Cannot throw, since the constructor always sets a list.
     */
    public boolean hasFeaturedItems() {
        return !featuredItems.isEmpty();
    }

    public ArrayList<MOfferWallItem> getItems() {
        return items;
    }
}
