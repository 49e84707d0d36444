// Stand-in for the Facebook Android SDK (not served here): shares a link through the stand-in FacebookActivity (request code 64207).
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    private static final int REQUEST_CODE_SHARE = 64207;

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE_SHARE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                    return true;
                }
                String postId = data == null ? null : data.getStringExtra(FacebookActivity.EXTRA_POST_ID);
                // Here a RESULT_OK without a post id becomes onError, while the SDK's share dialog
                // can report success with a null post id.
                if (resultCode != Activity.RESULT_OK || postId == null) {
                    callback.onError(new FacebookException("Share failed"));
                    return true;
                }
                callback.onSuccess(new Sharer.Result(postId));
                return true;
            }
        });
    }

    public void show(ShareLinkContent content) {
        Intent intent = new Intent(activity, FacebookActivity.class)
                .putExtra(FacebookActivity.EXTRA_ACTION, FacebookActivity.ACTION_SHARE)
                .putExtra(FacebookActivity.EXTRA_LINK, content.getContentUrl() == null ? null : content.getContentUrl().toString());
        activity.startActivityForResult(intent, REQUEST_CODE_SHARE);
    }
}
