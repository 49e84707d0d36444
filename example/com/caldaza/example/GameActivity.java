/*
 * A cocos2d-x game activity that wires the CaldaZa SDK into its lifecycle. onCreate initialises
 * the tracking utility and the SDK with the app key, then registers a listener whose callbacks
 * only print their arguments through Host.print. Activity results and window-focus changes are
 * passed on to the SDK after the framework's own handling. The back key goes to the SDK's
 * back-press dialog instead of the default behaviour.
 */
package com.caldaza.example;

import android.content.Intent;
import android.os.Bundle;

import com.caldaza.CaldaZaListener;
import com.caldaza.CaldaZaSDK;
import com.caldaza.utils.FunTrackingUtil;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's part of the example: a cocos2d-x activity that embeds the SDK as a game does.
 */
public class GameActivity extends Cocos2dxActivity {
    public static final String APP_KEY = "example-app-key";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FunTrackingUtil.getInstance().init(getApplication());
        CaldaZaSDK.getInstance().init(this, APP_KEY);
        // The listener is set on the same singleton after init; its callbacks are the lines the
        // session prints with the game: prefix.
        CaldaZaSDK.getInstance().setCaldaZaListener(new CaldaZaListener() {
            @Override
            public void onError(int code, String message) {
                Host.print("game: onError(" + code + ", " + message + ")");
            }

            @Override
            public void onLoginSuccessful(String accountId, String accessToken) {
                Host.print("game: onLoginSuccessful(" + accountId + ", " + accessToken + ")");
            }

            @Override
            public void onLogoutSucessful(String message) {
                Host.print("game: onLogoutSucessful(" + message + ")");
            }

            @Override
            public void onPaySuccessful(String userId, String orderId, String orderProduct, String orderInfo, String orderTime,
                                        String platformPrice, String gamePrice, String state, String gameRoleId, String gameAreaId,
                                        String isSandbox) {
                Host.print("game: onPaySuccessful(" + userId + ", " + orderId + ", " + orderProduct + ", " + orderInfo + ", " + orderTime
                        + ", " + platformPrice + ", " + gamePrice + ", " + state + ", " + gameRoleId + ", " + gameAreaId + ", " + isSandbox + ")");
            }

            @Override
            public void onLoginFormClose() {
                Host.print("game: onLoginFormClose()");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Host.returnResult delivers results of activities the SDK started back to this activity,
        // so this call is how the SDK receives them.
        CaldaZaSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Host's focus command reaches this method through the root activity controller.
        CaldaZaSDK.getInstance().onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onBackPressed() {
        // This override does not call super.onBackPressed, so the back command does not finish the
        // activity itself; what happens is left to the SDK's static helper.
        CaldaZaSDK.showDialogOnPressBack();
    }
}
