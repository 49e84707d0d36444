/*
 * Parses the pre-login configuration text into a Game through the static parse method, the only
 * code that writes its fields. The nested parts are created with the object, and parse only
 * overwrites the fields of a section whose key holds a JSON object, so a missing section keeps its
 * defaults. Two optString forms decide how a missing string shows up: logout_bt and appstore_link
 * fields become empty strings, while the paypal, google_iab, payment_design and level fields
 * become null. The getters hand out the stored nested instances themselves, not copies.
 */
package com.caldaza.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The pre-login game config. Every nested part is present even when the server leaves it out, so
 * getEx() and the others never return null.
 */
public class Game {

    /**
     * Created eagerly, like the other nested parts, so parse can write into it directly and getEx
     * returns a non-null object even when "ex" is absent.
     */
    private Ex ex = new Ex();
    private LogoutBt logoutBt = new LogoutBt();
    private String appstoreLink;
    private PaypalConfig paypal = new PaypalConfig();
    private GoogleIABConfig googleIAB = new GoogleIABConfig();
    private PayForm payForm = new PayForm();
    private boolean subm;
    /**
     * Filled by optInt, so it is 0 when "time_session" is absent or not a number.
     */
    private int timeSession;
    /**
     * Kept as the raw comma-separated text, for example "10,20,30"; nothing here splits or checks
     * it.
     */
    private String level;

    public static class Ex {
        private boolean showLogo;

        public boolean isShowLogo() {
            return showLogo;
        }
    }

    /**
     * Exit dialog on back press: when flag is true it shows the banner and links to the URL.
     */
    public static class LogoutBt {
        private boolean flag;
        private String urlBeforeLogout;
        private String urlBannerImage;

        public boolean isFlag() {
            return flag;
        }

        public String getUrlBeforeLogout() {
            return urlBeforeLogout;
        }

        public String getUrlBannerImage() {
            return urlBannerImage;
        }
    }

    public static class PaypalConfig {
        private String clientId;
        private String merchantName;
        private String privacyUrl;
        private String userAgreementUrl;
        private boolean acceptCreditCard;

        public String getClientId() {
            return clientId;
        }

        public String getMerchantName() {
            return merchantName;
        }

        public String getPrivacyUrl() {
            return privacyUrl;
        }

        public String getUserAgreementUrl() {
            return userAgreementUrl;
        }

        public boolean isAcceptCreditCard() {
            return acceptCreditCard;
        }
    }

    /**
     * The hashkey is the Play billing public key; empty means no in-app billing.
     */
    public static class GoogleIABConfig {
        private String hashkey;

        public String getHashkey() {
            return hashkey;
        }
    }

    public static class PayForm {
        /**
         * Also pre-created, so getPayForm().getPaymentDesign() never yields null even when
         * "pay_form" is missing.
         */
        private PaymentDesign paymentDesign = new PaymentDesign();

        public PaymentDesign getPaymentDesign() {
            return paymentDesign;
        }
    }

    /**
     * Grid size of the native payment dialog, as numeric strings.
     */
    public static class PaymentDesign {
        private String col;
        private String row;

        public String getCol() {
            return col;
        }

        public String getRow() {
            return row;
        }
    }

    /**
     * Reads ex{show_logo}, logout_bt{flag, url_before_logout, url_banner_image}, appstore_link,
     * paypal{client_id, merchant_name, privacy_url, user_agreement_url, accept_credit_card},
     * google_iab{hashkey}, pay_form{payment_design{col, row}}, subm, time_session (minutes) and
     * level ("10,20,30"). Returns null when the text is not a JSON object.
     */
    public static Game parse(String jsonStr) {
        try {
            // Text that is not a JSON object throws JSONException here, and that catch is the only
            // path to the null result.
            JSONObject jsonObject = new JSONObject(jsonStr);
            Game game = new Game();
            // One variable is reused for each section; optJSONObject gives null when the key is
            // missing or not an object, and that section is then skipped.
            JSONObject object = jsonObject.optJSONObject("ex");
            if (object != null) {
                game.ex.showLogo = object.optBoolean("show_logo");
            }
            object = jsonObject.optJSONObject("logout_bt");
            if (object != null) {
                // Missing keys give false and empty strings here, not null, because this optString
                // form falls back to "".
                game.logoutBt.flag = object.optBoolean("flag");
                game.logoutBt.urlBeforeLogout = object.optString("url_before_logout");
                game.logoutBt.urlBannerImage = object.optString("url_banner_image");
            }
            game.appstoreLink = jsonObject.optString("appstore_link");
            object = jsonObject.optJSONObject("paypal");
            if (object != null) {
                // The null fallback lets a caller tell a missing PayPal value from an empty one.
                game.paypal.clientId = object.optString("client_id", null);
                game.paypal.merchantName = object.optString("merchant_name", null);
                game.paypal.privacyUrl = object.optString("privacy_url", null);
                game.paypal.userAgreementUrl = object.optString("user_agreement_url", null);
                game.paypal.acceptCreditCard = object.optBoolean("accept_credit_card");
            }
            object = jsonObject.optJSONObject("google_iab");
            if (object != null) {
                game.googleIAB.hashkey = object.optString("hashkey", null);
            }
            object = jsonObject.optJSONObject("pay_form");
            // Both levels must be objects; if either pay_form or payment_design is missing, col
            // and row stay null.
            object = object == null ? null : object.optJSONObject("payment_design");
            if (object != null) {
                // Values stay strings such as "3" and "2"; turning them into numbers is left to
                // the reader.
                game.payForm.paymentDesign.col = object.optString("col", null);
                game.payForm.paymentDesign.row = object.optString("row", null);
            }
            game.subm = jsonObject.optBoolean("subm");
            game.timeSession = jsonObject.optInt("time_session");
            game.level = jsonObject.optString("level", null);
            return game;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only after a JSONException was caught and logged.
        return null;
    }

    /**
     * Returns the live nested instance; changes made through it show up in this Game.
     */
    public Ex getEx() {
        return ex;
    }

    public LogoutBt getLogoutBt() {
        return logoutBt;
    }

    public String getAppstoreLink() {
        return appstoreLink;
    }

    public PaypalConfig getPaypal() {
        return paypal;
    }

    public GoogleIABConfig getGoogleIAB() {
        return googleIAB;
    }

    public PayForm getPayForm() {
        return payForm;
    }

    public boolean isSubm() {
        return subm;
    }

    public int getTimeSession() {
        return timeSession;
    }

    public String getLevel() {
        return level;
    }
}
