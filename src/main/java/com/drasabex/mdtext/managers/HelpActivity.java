package com.drasabex.mdtext.managers;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.drasabex.mdtext.R;
import com.drasabex.mdtext.feedback.HelpFragment;

/**
 * Help: holds the help list (HelpFragment) in fragment_container_help, where the screens it opens
 * replace it, and Back returns to it.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.fragment_container_help, new HelpFragment())
                    .commit();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        MainActivity.touchSession(this);
    }
}
