/*
 * Robolectric tests of the sign-in flow in LoginActivity. They cover the practice list copied into
 * a content provider, loading a practice's categories, a successful sign-in and the preferences it
 * saves, error dialogs, forced password changes and sign-in with the device credential. Tests use
 * startLogin, pickPractice and submit from AppTestCase. They read results from the activity's
 * views, the latest dialog, the SessionManager singleton, shared preferences and
 * StubServer.data(), and they change that data to steer the server's replies. Saved preferences
 * and cached rows persist between startLogin calls within a test, so a later LoginActivity starts
 * from what an earlier one left behind.
 */
package com.drasabex.mdtext.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.drasabex.mdtext.AppTestCase;
import com.drasabex.mdtext.MDTextApplication;
import com.drasabex.mdtext.R;
import com.drasabex.mdtext.auth.SessionManager;
import com.drasabex.mdtext.data.MDTextContract;
import com.drasabex.mdtext.managers.MainActivity;
import com.drasabex.mdtext.utils.AppConstants;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.JsonObject;

import stubs.StubServer;

public class RegisterFragmentTest extends AppTestCase {

    /**
     * Opens the same preferences file the app writes, so tests can read and seed its saved values.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(
                AppConstants.getPreferencesName(), Context.MODE_PRIVATE);
    }

    /**
     * The account section of StubServer's data; tests set flags on it to change how sign-in is
     * answered.
     */
    private static JsonObject account() {
        return StubServer.data().getAsJsonObject("account");
    }

    /**
     * Reads a view's text by id from the activity and casts it to TextView, so Buttons work as
     * well.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the text that AlertDialog shows in its built-in message view.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void practicesAreMirroredCachedAndPicked() {
        LoginActivity login = startLogin();
        // These machines have su, but not on this run's PATH: no root warning.
        assertNull(latestDialog());
        // The practice list is copied into the content provider. Its columns hold the id, the name
        // and the domain, with the domain stored without a trailing slash. try-with-resources
        // closes the cursor.
        try (Cursor cursor = login.getContentResolver().query(
                MDTextContract.PracticaEntry.CONTENT_URI, null, null, null, null)) {
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(1, cursor.getInt(0));
            assertEquals("North Clinic", cursor.getString(1));
            assertEquals("localhost:8443/north", cursor.getString(2));
        }

        // Picking position 1 selects the second practice. The session domain gets a trailing
        // slash, and one category is loaded for that practice.
        pickPractice(login, 1);
        assertEquals("South Clinic", text(login, R.id.practice_login));
        assertEquals("localhost:8443/south/", SessionManager.getInstance().getDomain());
        assertEquals(1, MDTextApplication.getInstance().getCategories().size());

        // Unreachable: the rows cached before fill the picker.
        StubServer.stop();
        LoginActivity offline = startLogin();
        offline.findViewById(R.id.practice_login).performClick();
        AlertDialog picker = (AlertDialog) latestDialog();
        assertEquals(2, picker.getListView().getCount());
        assertEquals("North Clinic", picker.getListView().getItemAtPosition(0));
    }

    @Test
    public void failedCategoryLoadBlocksSignIn() {
        LoginActivity login = startLogin();
        // Removing the practice's server entry makes its category request return 404. That code is
        // formatted into error_server, and the categories stay null.
        StubServer.data().getAsJsonObject("practiceServers").remove("south");
        pickPractice(login, 1);
        assertEquals(login.getString(R.string.error_server, 404), message((AlertDialog) latestDialog()));
        assertNull(MDTextApplication.getInstance().getCategories());

        // While the categories are null, submitting shows error_content and starts no activity.
        submit(login, "ana", "secret");
        assertEquals(string(R.string.error_content), message((AlertDialog) latestDialog()));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void signInSavesAndRestoresTheForm() {
        LoginActivity login = startLogin();
        pickPractice(login, 0);
        submit(login, "ana.lopez@north.example", "secret");
        Intent next = nextStarted(login);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // A successful sign-in starts MainActivity and finishes the login screen.
        assertTrue(login.isFinishing());
        assertNotNull(SessionManager.getInstance().getToken());
        assertNotNull(SessionManager.getInstance().getTokenText());
        assertEquals(StubServer.publicKeyPem(), MDTextApplication.getInstance().getPublicKey());
        assertEquals("localhost:8443/north/", prefs().getString(AppConstants.getDomainKey(), ""));
        assertEquals("North Clinic", prefs().getString(AppConstants.getPracticeKey(), ""));
        String savedUser = prefs().getString(AppConstants.getUserKey(), "");
        assertFalse(savedUser.isEmpty());
        // The saved user value is not empty and differs from the typed address, so it is stored in
        // a changed form.
        assertNotEquals("ana.lopez@north.example", savedUser);

        // Clearing the domain shows that the next login screen restores it from preferences along
        // with the user and practice name.
        SessionManager.getInstance().setDomain(null);
        LoginActivity again = startLogin();
        assertEquals("ana.lopez@north.example", text(again, R.id.username_login));
        assertEquals("North Clinic", text(again, R.id.practice_login));
        assertEquals("localhost:8443/north/", SessionManager.getInstance().getDomain());
    }

    @Test
    public void signInErrors() {
        LoginActivity login = startLogin();
        pickPractice(login, 0);
        EditText username = login.findViewById(R.id.username_login);
        EditText password = login.findViewById(R.id.password_login);

        submit(login, "", "secret");
        assertEquals(string(R.string.error_field_required), username.getError().toString());
        submit(login, "ana", "");
        // Submitting again clears the username error once that field is filled, and then flags the
        // empty password.
        assertNull(username.getError());
        assertEquals(string(R.string.error_field_required), password.getError().toString());

        // Rejected: a 200 with an empty body.
        account().addProperty("rejected", true);
        // A saved password is seeded so the test can show that a rejected sign-in overwrites it
        // with an empty string.
        prefs().edit().putString(AppConstants.getPasswordKey(), "saved").apply();
        submit(login, "ana", "wrong");
        // ProgressDialog is itself an AlertDialog, so the wait must also exclude it to reach the
        // error dialog.
        waitFor(() -> latestDialog() instanceof AlertDialog && !(latestDialog() instanceof android.app.ProgressDialog));
        assertEquals(string(R.string.error_login), message((AlertDialog) latestDialog()));
        assertEquals("", prefs().getString(AppConstants.getPasswordKey(), null));
        // The flag is reset so the later cases reach the server errors instead of the rejection.
        account().addProperty("rejected", false);

        // Another status: the practice server has gone.
        StubServer.data().getAsJsonObject("practiceServers").remove("north");
        submit(login, "ana", "secret");
        // Without that practice's server entry the sign-in gets 404, which is shown through
        // error_server.
        waitFor(() -> message((AlertDialog) latestDialog()).equals(login.getString(R.string.error_server, 404)));

        // No connection.
        StubServer.stop();
        submit(login, "ana", "secret");
        waitFor(() -> message((AlertDialog) latestDialog()).equals(string(R.string.error_connection)));
        assertNull(shadowOf(login).getNextStartedActivity());

        // No practice on a new form, while categories are still loaded: the button pulses.
        LoginActivity another = startLogin();
        Button practice = another.findViewById(R.id.practice_login);
        submit(another, "ana", "secret");
        assertNotNull(practice.getAnimation());
        assertNull(shadowOf(another).getNextStartedActivity());
    }

    /**
     * Sets a flag on the user, signs in and accepts the warning dialog, which opens
     * ChangePasswordFragment. It then checks the mismatch and empty-field errors, changes the
     * password and expects the form to return to RegisterFragment. Finally it signs in with the
     * new password and expects MainActivity, which shows the server cleared the flag.
     */
    private void changePasswordAfterWarning(String flag, String value, int warning) {
        account().getAsJsonObject("user").addProperty(flag, value);
        LoginActivity login = startLogin();
        pickPractice(login, 0);
        submit(login, "ana", "old");
        waitFor(() -> latestDialog() instanceof AlertDialog && !(latestDialog() instanceof android.app.ProgressDialog));
        AlertDialog dialog = (AlertDialog) latestDialog();
        // The warning is shown in the dialog's custom view, which is a TextView, not in its
        // message view.
        assertEquals(string(warning), ((TextView) shadowOf(dialog).getView()).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> login.getFragmentManager().findFragmentById(R.id.fragment_container_login)
                instanceof ChangePasswordFragment);

        EditText first = login.findViewById(R.id.new_password);
        EditText second = login.findViewById(R.id.confirm_password);
        first.setText("new-secret");
        second.setText("other");
        login.findViewById(R.id.button_change_password).performClick();
        assertEquals(string(R.string.error_password_match), second.getError().toString());
        second.setText("");
        login.findViewById(R.id.button_change_password).performClick();
        assertEquals(string(R.string.error_field_required), second.getError().toString());

        second.setText("new-secret");
        login.findViewById(R.id.button_change_password).performClick();
        waitFor(() -> login.getFragmentManager().findFragmentById(R.id.fragment_container_login)
                instanceof RegisterFragment);
        // Changing the password only brings the form back and does not sign in by itself.
        assertNull(shadowOf(login).getNextStartedActivity());

        // The flag is cleared: the next sign-in goes through.
        waitFor(() -> login.findViewById(R.id.practice_login).isEnabled());
        pickPractice(login, 0);
        submit(login, "ana", "new-secret");
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
    }

    @Test
    public void expiredPasswordIsChanged() {
        // Setting expira to "YES" triggers the expired-password warning.
        changePasswordAfterWarning("expira", "YES", R.string.error_expired_password);
    }

    @Test
    public void resetPasswordIsChanged() {
        // Setting nuevo to "0" triggers the reset-password warning.
        changePasswordAfterWarning("nuevo", "0", R.string.error_reset_password);
    }

    @Test
    public void savedCredentialsSignInWithTheDeviceCredential() {
        KeyguardManager keyguard = RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class);
        // A secure device is a condition for offering credential sign-in, which appears once
        // credentials are saved.
        shadowOf(keyguard).setIsDeviceSecure(true);
        LoginActivity first = startLogin();
        // On the first start nothing is saved, so the fingerprint button stays hidden.
        assertEquals(View.GONE, first.findViewById(R.id.fingerprint_login).getVisibility());
        pickPractice(first, 0);
        submit(first, "ana", "secret");
        // The MainActivity intent is consumed so only the second login screen's intents are
        // checked later.
        nextStarted(first);

        LoginActivity login = startLogin();
        View fingerprint = login.findViewById(R.id.fingerprint_login);
        assertEquals(View.VISIBLE, fingerprint.getVisibility());

        // The tap starts the device-credential prompt for a result; a cancelled result shows the
        // failure toast and signs nothing in.
        fingerprint.performClick();
        Intent confirm = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).receiveResult(confirm, Activity.RESULT_CANCELED, null);
        assertEquals("Authentication failed.", ShadowToast.getTextOfLatestToast());

        fingerprint.performClick();
        confirm = shadowOf(login).getNextStartedActivityForResult().intent;
        // Only the sign-in's screen may count as the next one, not the credential prompts.
        shadowOf(login).clearNextStartedActivities();
        shadowOf(login).receiveResult(confirm, Activity.RESULT_OK, null);
        // After the prompt succeeds, the saved password is filled into the field and used to sign
        // in, which starts MainActivity.
        assertEquals("secret", text(login, R.id.password_login));
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
    }
}
