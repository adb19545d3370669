/*
 * Starts the login screen on a device that counts as rooted and checks that it refuses. An alert
 * with the root error shows at once, and the screen stays open until the alert's positive button
 * is pressed. After that press the screen finishes and sends the user to the home screen.
 */
package com.drasabex.mdtext.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.drasabex.mdtext.AppTestCase;
import com.drasabex.mdtext.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Runs alone, with su on the PATH: a rooted device.
 */
public class RootedDeviceTest extends AppTestCase {

    @Test
    public void rootedDeviceIsRefused() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(login.getString(R.string.error_root),
                ((TextView) shadowOf(dialog).getView()).getText().toString());
        assertFalse(login.isFinishing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Finishing may come after the click returns, so the test waits for it rather than
        // checking at once.
        waitFor(login::isFinishing);
        assertTrue(shadowOf(login).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }
}
