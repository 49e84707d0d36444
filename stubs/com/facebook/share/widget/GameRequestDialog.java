// Stand-in for the Facebook Android SDK (not served here): sends a game request through the stand-in FacebookActivity (request code 64210).
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.model.GameRequestContent;

import java.util.List;

public class GameRequestDialog {

    private static final int REQUEST_CODE_GAME_REQUEST = 64210;

    private final Activity activity;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * This casts straight to CallbackManagerImpl, so any other CallbackManager throws
     * ClassCastException, where the SDK's dialogs throw a FacebookException instead.
     */
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE_GAME_REQUEST, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                    return true;
                }
                String requestId = data == null ? null : data.getStringExtra(FacebookActivity.EXTRA_REQUEST_ID);
                if (resultCode != Activity.RESULT_OK || requestId == null) {
                    callback.onError(new FacebookException("Game request failed"));
                    return true;
                }
                callback.onSuccess(new Result(requestId, data.getStringArrayListExtra(FacebookActivity.EXTRA_RECIPIENTS)));
                return true;
            }
        });
    }

    public void show(GameRequestContent content) {
        Intent intent = new Intent(activity, FacebookActivity.class)
                .putExtra(FacebookActivity.EXTRA_ACTION, FacebookActivity.ACTION_GAME_REQUEST)
                .putExtra(FacebookActivity.EXTRA_MESSAGE, content.getMessage());
        activity.startActivityForResult(intent, REQUEST_CODE_GAME_REQUEST);
    }

    public static final class Result {

        private final String requestId;
        private final List<String> recipients;

        Result(String requestId, List<String> recipients) {
            this.requestId = requestId;
            this.recipients = recipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return recipients;
        }
    }
}
