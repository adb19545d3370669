package com.drasabex.mdtext.managers;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.drasabex.mdtext.R;
import com.drasabex.mdtext.chats.ChatsFragment;
import com.drasabex.mdtext.directory.DirectoryFragment;
import com.drasabex.mdtext.utils.SessionTimeoutTask;
import com.drasabex.mdtext.views.adapters.TabsPagerAdapter;
import com.drasabex.mdtext.whiteboard.WhiteboardFragment;

/**
 * The signed-in home: the pages in a pager, switched by the navigation bar below it. Starting it
 * starts the session timeout.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * How long a session may go without a touch before the user is signed out, in milliseconds.
     */
    public static long sessionPeriod = 15 * 60 * 1000;
    private static SessionTimeoutTask sessionTimeout;

    private ViewPager pager;
    private View navigation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_main));

        TabsPagerAdapter adapter = new TabsPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new WhiteboardFragment());
        adapter.addFragment(new ChatsFragment());
        adapter.addFragment(new DirectoryFragment());
        pager = (ViewPager) findViewById(R.id.pager_main);
        pager.setAdapter(adapter);

        navigation = findViewById(R.id.navigation_main);
        int[] buttons = {R.id.navigation_whiteboard, R.id.navigation_chats, R.id.navigation_directory};
        for (int i = 0; i < buttons.length; i++) {
            final int page = i;
            findViewById(buttons[i]).setOnClickListener((View v) -> pager.setCurrentItem(page));
        }

        if (sessionTimeout != null) {
            sessionTimeout.stopTimer();
        }
        sessionTimeout = new SessionTimeoutTask(sessionPeriod, this);
        sessionTimeout.start();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        touchSession(this);
    }

    /**
     * Signed-in screens call this on every user interaction.
     */
    public static void touchSession(Activity activity) {
        if (sessionTimeout != null) {
            sessionTimeout.touch(activity);
        }
    }

    public void setNavigationVisibility(int visibility) {
        navigation.setVisibility(visibility);
    }

    /**
     * Makes the pager recreate its pages, which load their content again.
     */
    public void refreshPages() {
        pager.getAdapter().notifyDataSetChanged();
    }
}
