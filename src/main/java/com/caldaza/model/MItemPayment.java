package com.caldaza.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item of the native payment grid. Category "xx01" is a Google Play product, "xx02" the web
 * payment page.
 */
public class MItemPayment {

    private String productId;
    private String categoryItem;
    private String urlPng;

    /**
     * Reads an array of {product_id, category_item, url_png}; bad input gives an empty list.
     */
    public static ArrayList<MItemPayment> parse(String jsonStr) {
        ArrayList<MItemPayment> list = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                MItemPayment item = new MItemPayment();
                item.productId = jsonObject.optString("product_id");
                item.categoryItem = jsonObject.optString("category_item");
                item.urlPng = jsonObject.optString("url_png");
                list.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public String getProductId() {
        return productId;
    }

    public String getCategoryItem() {
        return categoryItem;
    }

    public String getUrlPng() {
        return urlPng;
    }
}
