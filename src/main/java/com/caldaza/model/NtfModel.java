package com.caldaza.model;

/**
 * One notification badge entry; the id is also the dashboard tab it marks.
 */
public class NtfModel {

    private int id;
    private String title;
    private boolean noti;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean getNoti() {
        return noti;
    }

    public void setNoti(boolean noti) {
        this.noti = noti;
    }
}
