package com.caldaza.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A scrolling in-game message. Type 1 opens the link in a browser, type 2 in an in-game dialog.
 */
public class IngameNoti {

    private String text;
    private int type;
    private String link;

    /**
     * Reads an array of {text, type, link}. Never returns null; bad input gives an empty list.
     */
    public static ArrayList<IngameNoti> parse(String jsonStr) {
        ArrayList<IngameNoti> list = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                IngameNoti ingameNoti = new IngameNoti();
                ingameNoti.text = jsonObject.optString("text");
                ingameNoti.type = jsonObject.optInt("type");
                ingameNoti.link = jsonObject.optString("link");
                list.add(ingameNoti);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public String getText() {
        return text;
    }

    public int getType() {
        return type;
    }

    public String getLink() {
        return link;
    }
}
