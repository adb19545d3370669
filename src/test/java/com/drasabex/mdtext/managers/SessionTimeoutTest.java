/*
 * Checks that a signed-in session ends once the user stops interacting. With the static session
 * period cut to 1500, a touch every 250 ms keeps the session alive. Once the touches stop, the app
 * launches the login screen and clears both forms of the token.
 */
package com.drasabex.mdtext.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.drasabex.mdtext.AppTestCase;
import com.drasabex.mdtext.auth.SessionManager;
import com.drasabex.mdtext.login.LoginActivity;

import org.junit.Test;

public class SessionTimeoutTest extends AppTestCase {

    @Test
    public void untouchedSessionSignsOut() throws Exception {
        long period = MainActivity.sessionPeriod;
        // The loop's 12 sleeps of 250 ms add up to 3000 ms, twice this period, so staying signed
        // in through the loop can only come from the touches.
        MainActivity.sessionPeriod = 1500;
        try {
            MainActivity main = signIn();
            // Touches keep the session.
            for (int i = 0; i < 12; i++) {
                main.onUserInteraction();
                Thread.sleep(250);
                shadowOf(main.getMainLooper()).idle();
            }
            assertNull(shadowOf(main).getNextStartedActivity());

            assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
            assertNull(SessionManager.getInstance().getToken());
            assertNull(SessionManager.getInstance().getTokenText());
        } finally {
            // Restored in finally because the field is static, and a failed assertion would
            // otherwise leave the short period for later tests.
            MainActivity.sessionPeriod = period;
        }
    }
}
