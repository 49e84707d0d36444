/*
 * Each call reads the whole list from Preference, changes it in memory and writes it back, so the
 * stored JSON is the only durable copy and nothing is cached between calls. addNtf replaces an
 * entry with the same id instead of adding a duplicate. removeNtf writes only when something was
 * removed. A second list, kept only in memory, holds notifications handed over after
 * authentication.
 */
package com.caldaza.utils;

import android.content.Context;
import android.text.TextUtils;

import com.caldaza.model.NtfModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * The notification badges, kept as a Gson list of NtfModel under one preference key, at most one
 * entry per id.
 */
public class NotificationUtils {
    /**
     * Only set and read through the two accessors at the end. It starts empty and is not written
     * to Preference.
     */
    private static ArrayList<NtfModel> listNtfFromAfterAuth = new ArrayList<>();

    public static ArrayList<NtfModel> getNtfs(Context context) {
        try {
            String json = Preference.getString(context, Constants.SHARED_PREF_NOTIFICATONS);
            if (!TextUtils.isEmpty(json)) {
                // The TypeToken keeps the element type, so Gson builds NtfModel items and not
                // generic maps.
                ArrayList<NtfModel> list = new Gson().fromJson(json, new TypeToken<ArrayList<NtfModel>>() {
                }.getType());
                // Gson returns null for a JSON null literal. That case and any parse error fall
                // through to a new empty list, so callers never get null.
                if (list != null) {
                    return list;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    private static void saveNtfs(Context context, ArrayList<NtfModel> list) {
        Preference.save(context, Constants.SHARED_PREF_NOTIFICATONS, new Gson().toJson(list));
    }

    public static void addNtf(Context context, NtfModel ntf) {
        ArrayList<NtfModel> list = getNtfs(context);
        // Removing first keeps one entry per id. An updated entry moves to the end of the list.
        removeId(list, ntf.getId());
        list.add(ntf);
        saveNtfs(context, list);
    }

    public static void removeNtf(Context context, int id) {
        ArrayList<NtfModel> list = getNtfs(context);
        // Skips the write when the id was not in the list.
        if (removeId(list, id)) {
            saveNtfs(context, list);
        }
    }

    public static boolean hasNtf(Context context) {
        return !getNtfs(context).isEmpty();
    }

    public static boolean hasNtf(Context context, int id) {
        for (NtfModel ntf : getNtfs(context)) {
            if (ntf.getId() == id) {
                return true;
            }
        }
        return false;
    }

    private static boolean removeId(ArrayList<NtfModel> list, int id) {
        boolean removed = false;
        // Walks backward so a removal does not shift the indexes still to be checked. Every match
        // is removed, not just the first.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).getId() == id) {
                list.remove(i);
                removed = true;
            }
        }
        return removed;
    }

    public static void setListNtfFromAfterAuth(ArrayList<NtfModel> list) {
        // Keeps the caller's list object itself, so later changes to that list show through the
        // getter.
        listNtfFromAfterAuth = list;
    }

    public static ArrayList<NtfModel> getListNtfFromAfterAuth() {
        return listNtfFromAfterAuth;
    }
}
