package com.drasabex.mdtext;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.drasabex.mdtext.login.LoginActivity;
import com.drasabex.mdtext.managers.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import stubs.AndroidKeyStoreProvider;
import stubs.StubServer;

/**
 * Starts the host's stand-ins before the app, and drives the app from its start: the login
 * screen, the practice picker and the sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    private final List<Runnable> heldActions = new ArrayList<>();

    @Before
    public void startHost() throws Exception {
        AndroidKeyStoreProvider.register();
        StubServer.start();
    }

    /**
     * Holds the server's answer to that file and accion while the request's field has that value,
     * until the returned latch counts down. The action is put back after the test.
     */
    public CountDownLatch hold(String file, String accion, String field, String value) {
        CountDownLatch release = new CountDownLatch(1);
        StubServer.Action[] action = new StubServer.Action[1];
        action[0] = StubServer.on(file, accion, req -> {
            if (value.equals(req.form.get(field))) {
                release.await();
            }
            return action[0].handle(req);
        });
        heldActions.add(0, () -> StubServer.on(file, accion, action[0]));
        return release;
    }

    @After
    public void putBackHeldActions() {
        heldActions.forEach(Runnable::run);
    }

    /** Runs the main looper until the condition holds: answers arrive on other threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until no progress dialog shows any more. */
    public static void waitForLoading() {
        waitFor(() -> ShadowDialog.getLatestDialog() == null
                || !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog)
                || !ShadowDialog.getLatestDialog().isShowing());
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Starts the app, and waits for its practice list. */
    public static LoginActivity startLogin() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.practice_login).isEnabled());
        waitForLoading();
        return activity;
    }

    /** Picks a practice in the picker and waits for its categories. */
    public static void pickPractice(LoginActivity activity, int index) {
        activity.findViewById(R.id.practice_login).performClick();
        AlertDialog picker = (AlertDialog) latestDialog();
        shadowOf(picker).clickOnItem(index);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForLoading();
    }

    /** Types the credentials and taps Sign in. */
    public static void submit(LoginActivity activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.username_login)).setText(username);
        ((EditText) activity.findViewById(R.id.password_login)).setText(password);
        activity.findViewById(R.id.button_login).performClick();
    }

    /** Waits for the screen that the activity starts next. */
    public static Intent nextStarted(android.app.Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Signs in to the first practice from the app's start and opens the screen it leads to. */
    public static MainActivity signIn() {
        LoginActivity login = startLogin();
        pickPractice(login, 0);
        submit(login, "ana.lopez@north.example", "secret");
        Intent main = nextStarted(login);
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }
}
