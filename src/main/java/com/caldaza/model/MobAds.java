/*
 * Carries an ad link and a show flag, and lets Android move them between components as a Parcel:
 * writeToParcel writes the link string and then a single byte, and the private Parcel constructor,
 * reached through CREATOR, must read them back in that same order.
 */
package com.caldaza.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MobAds implements Parcelable {

    private String link;
    private boolean is_show;

    public static final Creator<MobAds> CREATOR = new Creator<MobAds>() {
        @Override
        public MobAds createFromParcel(Parcel in) {
            return new MobAds(in);
        }

        @Override
        public MobAds[] newArray(int size) {
            return new MobAds[size];
        }
    };

    public MobAds(String link, boolean isShow) {
        this.link = link;
        is_show = isShow;
    }

    private MobAds(Parcel in) {
        link = in.readString();
        // Any nonzero byte counts as true; writeToParcel only ever writes 1 or 0.
        is_show = in.readByte() != 0;
    }

    public MobAds() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(link);
        dest.writeByte((byte) (is_show ? 1 : 0));
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public boolean is_show() {
        return is_show;
    }

    public void setIs_show(boolean is_show) {
        this.is_show = is_show;
    }
}
