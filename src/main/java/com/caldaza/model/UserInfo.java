/*
 * Builds a UserInfo from a JSON object text, filling a nested User only when "user" is an object,
 * or returns null when the text is not an object. parse sets only user, title and coin;
 * enableTimer and timerData stay false and null until their setters are called, so a reader must
 * not assume a timer is present. The getters return the stored references directly.
 */
package com.caldaza.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in player, read from the "userInfo" object of the post-login payload. The timer part
 * is filled in afterwards from the payload's "enable_timer" and "timer".
 */
public class UserInfo {

    /**
     * Null when "user" is missing or not an object, unlike Game, whose nested parts are always
     * created.
     */
    private User user;
    private String title;
    private int coin;
    private boolean enableTimer;
    /**
     * Null until setTimerData is called; parse never fills it.
     */
    private TimerData timerData;

    public static class User {
        private String userId;
        private String accountId;
        private String userName;
        private String vip;
        private String vipImage;

        public String getUserId() {
            return userId;
        }

        public String getAccountId() {
            return accountId;
        }

        public String getUserName() {
            return userName;
        }

        public String getVip() {
            return vip;
        }

        public String getVipImage() {
            return vipImage;
        }
    }

    /**
     * Reads {user{user_id, account_id, user_name, vip, vip_image}, title, coin}. Returns null when
     * the text is not a JSON object.
     */
    public static UserInfo parse(String jsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            UserInfo userInfo = new UserInfo();
            JSONObject userObject = jsonObject.optJSONObject("user");
            if (userObject != null) {
                User user = new User();
                // The null fallback keeps absent user fields null instead of empty strings.
                user.userId = userObject.optString("user_id", null);
                user.accountId = userObject.optString("account_id", null);
                user.userName = userObject.optString("user_name", null);
                user.vip = userObject.optString("vip", null);
                user.vipImage = userObject.optString("vip_image", null);
                userInfo.user = user;
            }
            userInfo.title = jsonObject.optString("title", null);
            // 0 when "coin" is absent or not a number.
            userInfo.coin = jsonObject.optInt("coin");
            return userInfo;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public User getUser() {
        return user;
    }

    public String getTitle() {
        return title;
    }

    public int getCoin() {
        return coin;
    }

    public boolean isEnableTimer() {
        return enableTimer;
    }

    public void setEnableTimer(boolean enableTimer) {
        this.enableTimer = enableTimer;
    }

    public TimerData getTimerData() {
        return timerData;
    }

    public void setTimerData(TimerData timerData) {
        this.timerData = timerData;
    }
}
