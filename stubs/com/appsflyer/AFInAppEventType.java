// Stand-in for the AppsFlyer SDK (not served here): names of the in-app events the project tracks.
package com.appsflyer;

public class AFInAppEventType {

    public static final String LOGIN = "af_login";
    public static final String PURCHASE = "af_purchase";
}
