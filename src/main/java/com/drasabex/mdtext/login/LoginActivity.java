package com.drasabex.mdtext.login;

import android.app.Activity;
import android.os.Bundle;

import com.drasabex.mdtext.R;

/**
 * The launcher: holds the login form, or the change of password that a sign-in may ask for.
 */
public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.fragment_container_login, new RegisterFragment())
                    .commit();
        }
    }
}
