/*
 * Shows the policy screen and records that it has been seen once the user leaves it by the accept
 * label or the back button.
 */
package com.sylatia.app.presentation;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sylatia.app.R;
import com.sylatia.commonlib.GenericPersistenceManager;

public class PolicyActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);

        TextView accept = findViewById(R.id.policy_accept_tv);
        TextView aboutSylatia = findViewById(R.id.policy_about_sylatia_tv);
        // Accepting goes through onBackPressed, so both exits store the same flag.
        accept.setOnClickListener(view -> onBackPressed());
        // Makes the links in the about text respond to taps.
        aboutSylatia.setMovementMethod(LinkMovementMethod.getInstance());

        // Static flag on MainActivity, raised each time this screen is created.
        MainActivity.forceSamePageOnNextFocusChange = true;
    }

    @Override
    public void onBackPressed() {
        // Stored before the activity finishes, so the flag is saved on every exit through back or
        // accept.
        GenericPersistenceManager.getInstance().putBoolean("HAS_SHOWN_POLICY_PAGE", true);
        super.onBackPressed();
    }
}
