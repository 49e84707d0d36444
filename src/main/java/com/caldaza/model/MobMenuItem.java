package com.caldaza.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobMenuItem {

    private int id;
    private ArrayList<SubMenu> subMenu;
    private int priority;
    private String icon;
    private String iconActive;
    private boolean show;

    /**
     * One web tab of the dashboard. Gson writes these field names and the dashboard reads them
     * back with org.json, so they must stay id, action, priority and title.
     */
    public static class SubMenu {
        private int id;
        private String action;
        private int priority;
        private String title;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public ArrayList<SubMenu> getSubMenu() {
        return subMenu;
    }

    /**
     * Takes the JSON text of the "sub_menu" array; text that is not an array leaves the sub-menu
     * unchanged.
     */
    public void setSubMenu(String jsonStr) {
        try {
            ArrayList<SubMenu> list = new ArrayList<>();
            JSONArray jsonArray = new JSONArray(jsonStr);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                SubMenu item = new SubMenu();
                item.id = jsonObject.optInt("id");
                item.action = jsonObject.optString("action");
                item.priority = jsonObject.optInt("priority");
                item.title = jsonObject.optString("title", null);
                list.add(item);
            }
            subMenu = list;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIconActive() {
        return iconActive;
    }

    public void setIconActive(String iconActive) {
        this.iconActive = iconActive;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }
}
