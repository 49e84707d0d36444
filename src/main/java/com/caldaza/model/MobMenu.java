/*
 * Builds a menu from a JSON array string, turning each element into a MobMenuItem by copying only
 * the keys that element contains. The list field is also annotated for Gson, so the class can be
 * filled from a JSON object whose menu key holds the items.
 */
package com.caldaza.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobMenu {

    public static MobMenu parse(String jsonStr) {
        try {
            ArrayList<MobMenuItem> arrayListMobMenuItem = new ArrayList<>();
            JSONArray jsonArray = new JSONArray(jsonStr);
            for (int i = 0; i< jsonArray.length(); i++) {
                // Errors are caught per element, so one bad entry is dropped and the rest are
                // kept: for [{"id":1},5] the 5 is not an object, getJSONObject throws, and the
                // result holds one item; an id given as non-numeric text drops its item the same
                // way.
                try {
                    MobMenuItem mobMenuItem = new MobMenuItem();
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject.has("id")) {
                        mobMenuItem.setId(jsonObject.getInt("id"));
                    }
                    if (jsonObject.has("sub_menu")) {
                        mobMenuItem.setSubMenu(jsonObject.getString("sub_menu"));
                    }
                    if (jsonObject.has("priority")) {
                        mobMenuItem.setPriority(jsonObject.getInt("priority"));
                    }
                    if (jsonObject.has("icon")) {
                        mobMenuItem.setIcon(jsonObject.getString("icon"));
                    }
                    if (jsonObject.has("icon_active")) {
                        mobMenuItem.setIconActive(jsonObject.getString("icon_active"));
                    }
                    if (jsonObject.has("show")) {
                        mobMenuItem.setShow(jsonObject.getBoolean("show"));
                    }
                    arrayListMobMenuItem.add(mobMenuItem);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            MobMenu menu = new MobMenu();
            menu.setMenuItems(arrayListMobMenuItem);
            return menu;
        } catch (JSONException e) {
            // Input that is not a JSON array at all yields an empty menu rather than null.
            return new MobMenu();
        }
    }

    @SerializedName("menu")
    ArrayList<MobMenuItem> menuItems;

    public ArrayList<MobMenuItem> getMenuItems() {
        // Creating the list lazily means callers never get null, even after the fallback above or
        // a call to setMenuItems with null.
        if (menuItems == null) {
            menuItems = new ArrayList<>();
        }
        return menuItems;
    }

    public void setMenuItems(ArrayList<MobMenuItem> menuItems) {
        this.menuItems = menuItems;
    }
}
