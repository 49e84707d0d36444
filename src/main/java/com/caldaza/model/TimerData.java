package com.caldaza.model;

import android.app.Activity;

import com.caldaza.utils.FloatButtonTimerHelper;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Countdown windows of the float button. Parsed from the server's "timer" array and stored as
 * Gson text of the whole object.
 */
public class TimerData {

    private ArrayList<TimerObject> listTimerObject = new ArrayList<>();

    /**
     * Entries are {id, start_time, end_time} with times in epoch ms. A null array gives an empty
     * TimerData.
     */
    public static TimerData parse(JSONArray jsonArray) {
        TimerData timerData = new TimerData();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                if (jsonObject != null) {
                    timerData.getListTimerObject().add(new TimerObject(jsonObject.optInt("id"),
                            jsonObject.optLong("start_time"), jsonObject.optLong("end_time")));
                }
            }
        }
        return timerData;
    }

    public ArrayList<TimerObject> getListTimerObject() {
        if (listTimerObject == null) {
            listTimerObject = new ArrayList<>();
        }
        return listTimerObject;
    }

    /**
     * Removes the window from the given list in place and from this data, then stores what is left.
     */
    public void removeData(Activity activity, TimerObject timerObject, ArrayList<TimerObject> list) {
        list.remove(timerObject);
        getListTimerObject().remove(timerObject);
        FloatButtonTimerHelper.saveFloatButtonTimer(activity, new Gson().toJson(this));
    }
}
