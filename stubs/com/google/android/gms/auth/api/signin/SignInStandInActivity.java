// Stand-in for the Google Play services sign-in screen (not served here): a name field, "Sign in" gives the account name + "@gmail.com".
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SignInStandInActivity extends Activity {

    static final String EXTRA_REQUEST_EMAIL = "requestEmail";
    static final String EXTRA_STATUS = "status";
    static final String EXTRA_EMAIL = "email";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(this);
        title.setText("Sign in with Google");
        layout.addView(title);

        final EditText name = new EditText(this);
        name.setTag("name");
        name.setText("player");
        layout.addView(name);

        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String account = name.getText().toString().trim();
                if (TextUtils.isEmpty(account)) {
                    name.setError("Enter a name");
                    return;
                }
                // The email is the typed name plus "@gmail.com", set only when requestEmail was
                // asked, while the real sign-in takes it from the chosen Google account.
                String email = getIntent().getBooleanExtra(EXTRA_REQUEST_EMAIL, false) ? account + "@gmail.com" : null;
                GoogleSignIn.prefs(SignInStandInActivity.this).edit()
                        .putBoolean("signed_in", true).putString("email", email).apply();
                Intent data = new Intent().putExtra(EXTRA_STATUS, 0).putExtra(EXTRA_EMAIL, email);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        layout.addView(signIn);

        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_STATUS, GoogleSignIn.SIGN_IN_CANCELLED));
                finish();
            }
        });
        layout.addView(cancel);

        setContentView(layout);
    }
}
