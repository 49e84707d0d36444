// Stand-in for the Facebook Android SDK's FacebookActivity (not served here): one screen for login ("Sign in", token "fb-" + name),
// share ("Share") and game request ("Send"), each with "Cancel".
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Unlike the SDK's FacebookActivity, which hosts Facebook's own login, share and request dialogs,
 * this screen is a local form where the typed name alone decides the token, user id, post id and
 * recipient, with no network call.
 */
public class FacebookActivity extends Activity {

    public static final String EXTRA_ACTION = "action";
    public static final String ACTION_LOGIN = "login";
    public static final String ACTION_SHARE = "share";
    public static final String ACTION_GAME_REQUEST = "game_request";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_LINK = "link";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_POST_ID = "post_id";
    public static final String EXTRA_REQUEST_ID = "request_id";
    public static final String EXTRA_RECIPIENTS = "to";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String action = getIntent().getStringExtra(EXTRA_ACTION);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(this);
        layout.addView(title);

        final EditText name = new EditText(this);
        name.setTag("name");
        layout.addView(name);

        Button ok = new Button(this);
        layout.addView(ok);

        if (ACTION_SHARE.equals(action)) {
            title.setText("Share on Facebook: " + getIntent().getStringExtra(EXTRA_LINK));
            name.setText("player");
            ok.setText("Share");
        } else if (ACTION_GAME_REQUEST.equals(action)) {
            title.setText("Send a game request to a friend: " + getIntent().getStringExtra(EXTRA_MESSAGE));
            name.setText("friend");
            ok.setText("Send");
        } else {
            ArrayList<String> permissions = getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS);
            title.setText("Log in with Facebook" + (permissions == null || permissions.isEmpty() ? "" : " " + permissions));
            name.setText("player");
            ok.setText("Sign in");
        }

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = name.getText().toString().trim();
                if (TextUtils.isEmpty(value)) {
                    name.setError("Enter a name");
                    return;
                }
                Intent data = new Intent();
                if (ACTION_SHARE.equals(action)) {
                    data.putExtra(EXTRA_POST_ID, userId(value) + "_" + System.currentTimeMillis());
                } else if (ACTION_GAME_REQUEST.equals(action)) {
                    ArrayList<String> recipients = new ArrayList<String>();
                    recipients.add(userId(value));
                    data.putExtra(EXTRA_REQUEST_ID, String.valueOf(System.currentTimeMillis()));
                    data.putStringArrayListExtra(EXTRA_RECIPIENTS, recipients);
                } else {
                    data.putExtra(EXTRA_ACCESS_TOKEN, "fb-" + value);
                    data.putExtra(EXTRA_USER_ID, userId(value));
                }
                setResult(RESULT_OK, data);
                finish();
            }
        });

        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        layout.addView(cancel);

        setContentView(layout);
    }

    /**
     * User ids here are the name's hash with the sign bit cleared, so never negative, whereas the
     * SDK's ids come from Facebook.
     */
    private static String userId(String name) {
        return String.valueOf(name.hashCode() & 0x7fffffff);
    }
}
