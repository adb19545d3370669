package com.drasabex.mdtext;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drasabex.mdtext.login.LoginActivity;

import org.junit.Test;

/**
 * The app's start, in its host: starts the server stand-in, launches LoginActivity under
 * Robolectric and prints what the login screen shows once the practice list has arrived.
 * Run with: mvn -B -q test -Dtest=Start
 */
public class Start extends AppTestCase {

    @Test
    public void start() {
        LoginActivity login = startLogin();
        System.out.println("== MDText login screen ==");
        print(login.getWindow().getDecorView());
        System.out.println("Practice button enabled: " + login.findViewById(R.id.practice_login).isEnabled());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
            System.out.println(view.getClass().getSimpleName() + ": " + shown);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
