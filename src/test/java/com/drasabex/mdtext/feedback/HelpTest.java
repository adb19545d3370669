/*
 * Robolectric tests of the help screen opened from the Directory page's help action. They cover
 * its option list, the profile, web help pages, terms of use and the bug report form. openHelp
 * signs in, goes through the Directory page and builds HelpActivity from the intent that
 * MainActivity started. open taps an option row by position and idles the main looper so the
 * screen that row opens comes up. Bug-form tests pick images through the activity-result path and
 * send through the toolbar action. They then check the report recorded in StubServer.data() and
 * the temporary picture folder, which must be empty once a report is accepted.
 */
package com.drasabex.mdtext.feedback;

import static com.drasabex.mdtext.directory.DirectoryTest.message;
import static com.drasabex.mdtext.directory.DirectoryTest.openDirectory;
import static com.drasabex.mdtext.directory.DirectoryTest.row;
import static com.drasabex.mdtext.directory.DirectoryTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.drasabex.mdtext.AppTestCase;
import com.drasabex.mdtext.R;
import com.drasabex.mdtext.auth.SessionManager;
import com.drasabex.mdtext.managers.HelpActivity;
import com.drasabex.mdtext.managers.MainActivity;
import com.drasabex.mdtext.managers.VisualizeActivity;
import com.drasabex.mdtext.utils.AppConstants;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;

import okhttp3.Request;
import okhttp3.Response;
import stubs.StubServer;

public class HelpTest extends AppTestCase {

    /**
     * The bytes of a small PNG image, which pickImage writes to a file so the pick result points
     * at a real, decodable image.
     */
    private static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAYAAADED76LAAAAFUlEQVR42mNgoB7orP6PggdCAbkAAINAIDH2wFqLAAAAAElFTkSuQmCC");

    /** Signs in, opens the Directory page's help action and the help screen it starts. */
    static HelpActivity openHelp() {
        MainActivity main = signIn();
        openDirectory(main);
        shadowOf(main).clickMenuItem(R.id.directory_help);
        Intent intent = nextStarted(main);
        // The help action must start HelpActivity, and that activity is then built from the same
        // intent, so any extras it carries are kept.
        assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs the activity through create, start and resume, so its views exist when this
        // method returns.
        return Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
    }

    /**
     * The help option list; its row positions follow the order checked in
     * helpListsTheOptionsAndHomeCloses: 0 Profile, 1 FAQ, 2 Getting Started, 3 User Guide, 4
     * Report a bug and 5 Terms of use.
     */
    static RecyclerView options(Activity help) {
        return help.findViewById(R.id.options_help);
    }

    /** Taps a help option and lets the screen it opens come up. */
    static void open(HelpActivity help, int option) {
        row(options(help), option).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static File[] tempPictures(Activity activity) {
        // listFiles returns null when the folder does not exist or cannot be read, and that case
        // is turned into an empty array so callers can compare lengths.
        File[] files = activity.getExternalFilesDir(AppConstants.getTempPicturesFolder()).listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void helpListsTheOptionsAndHomeCloses() {
        HelpActivity help = openHelp();
        assertNotNull(((ImageView) help.findViewById(R.id.icon_help)).getDrawable());
        String[] expected = {"Profile", "FAQ", "Getting Started", "User Guide", "Report a bug", "Terms of use"};
        // The array is sized from the adapter count, so an extra or missing option fails
        // assertArrayEquals.
        String[] shown = new String[options(help).getAdapter().getItemCount()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = text(row(options(help), i), R.id.text_item_list);
        }
        assertArrayEquals(expected, shown);

        // The home (up) item finishes the help screen instead of going back to an earlier step.
        shadowOf(help).clickMenuItem(android.R.id.home);
        assertTrue(help.isFinishing());
    }

    @Test
    public void profileShowsTheUserAndTheTones() {
        HelpActivity help = openHelp();
        open(help, 0);
        // The profile's views are read from the content root, because they live in the fragment
        // that the tap put on screen.
        assertEquals("Ana Lopez", text(help.findViewById(android.R.id.content), R.id.name_profile));
        assertEquals("ana.lopez@north.example", text(help.findViewById(android.R.id.content), R.id.email_profile));
        ImageView photo = help.findViewById(R.id.photo_profile);
        waitFor(() -> photo.getDrawable() != null);

        ListView tones = help.findViewById(R.id.tones_profile);
        // The tone list fills in asynchronously, so the wait lasts until all three tones are
        // present.
        waitFor(() -> tones.getAdapter().getCount() == 3);
        String[] names = {"Chime", "MDText", "Bell"};
        for (int i = 0; i < 3; i++) {
            // Passing null as convertView makes the adapter build a fresh row for each index, so
            // rows are read independently of the ListView's layout.
            View tone = tones.getAdapter().getView(i, null, tones);
            assertEquals(names[i], text(tone, R.id.name_item_tone));
            // Only the tone at index 1 shows its selection mark.
            assertEquals(i == 1 ? View.VISIBLE : View.GONE, tone.findViewById(R.id.select_item_tone).getVisibility());
        }
    }

    @Test
    public void helpPagesOpenInTheWebViewWithTheSessionCookies() throws Exception {
        HelpActivity help = openHelp();
        String[][] pages = {{"FAQ", "faq"}, {"Getting Started", "started"}, {"User Guide", "guide"}};
        for (int i = 0; i < pages.length; i++) {
            // Options 1 to 3 map in order onto the pages array.
            open(help, i + 1);
            Intent intent = nextStarted(help);
            String url = "https://localhost:8443/north/static/html/" + pages[i][1] + "/mdtext/index.html";
            assertEquals(3, intent.getIntExtra("visualize", -1));
            assertEquals(url, intent.getStringExtra("url"));

            VisualizeActivity page = Robolectric.buildActivity(VisualizeActivity.class, intent).setup().get();
            assertEquals(pages[i][0], ((Toolbar) page.findViewById(R.id.toolbar_visualize)).getTitle());
            // The WebView is added at run time as the first child of the content container rather
            // than found by id.
            WebView web = (WebView) ((ViewGroup) page.findViewById(R.id.content_visualize)).getChildAt(0);
            assertEquals(url, shadowOf(web).getLastLoadedUrl());
            // The session cookie must be set for the page URL, so the WebView's request carries
            // the signed-in session.
            assertTrue(CookieManager.getInstance().getCookie(url).contains("STUBSESSID="));

            // The same URL is fetched with the session's HTTP client to check that the server
            // returns the matching page heading. try-with-resources closes the response.
            try (Response served = SessionManager.getInstance().newCall(new Request.Builder().url(url).build()).execute()) {
                assertEquals(200, served.code());
                assertTrue(served.body().string().contains("<h1>" + pages[i][0] + "</h1>"));
            }
        }
    }

    @Test
    public void termsOfUseAreShown() {
        HelpActivity help = openHelp();
        open(help, 5);
        assertEquals(help.getString(R.string.terms_of_use_text), text(help.findViewById(android.R.id.content), R.id.text_terms));
    }

    /** Opens the bug form and fills it in. */
    static RecyclerView openBugForm(HelpActivity help, String subject, String description) {
        // Option 4 opens the bug report form.
        open(help, 4);
        ((EditText) help.findViewById(R.id.subject_bug)).setText(subject);
        ((EditText) help.findViewById(R.id.descriptions_bug)).setText(description);
        // The captures list shows the picked images followed by one placeholder row, which opens
        // the picker.
        return help.findViewById(R.id.captures_bug);
    }

    static void pickImage(HelpActivity help, RecyclerView captures) throws Exception {
        File png = new File(help.getCacheDir(), "picked.png");
        Files.write(png.toPath(), PNG);
        // The placeholder is always the last row, so its index is the item count minus one.
        int placeholder = captures.getAdapter().getItemCount() - 1;
        row(captures, placeholder).findViewById(R.id.capture_bug).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(help).getNextStartedActivityForResult();
        // The form asks for the image with request code 1, and the result is delivered back under
        // that code.
        assertEquals(1, pick.requestCode);
        // A RESULT_OK answer carrying the file URI adds the image to the form; the assertions
        // below show it also copies a file into the temporary picture folder.
        shadowOf(help).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
    }

    static void send(HelpActivity help) {
        Toolbar toolbar = help.findViewById(R.id.toolbar_bug);
        // The send item exists only after the form's toolbar menu has been filled in.
        waitFor(() -> toolbar.getMenu().findItem(R.id.bug_send) != null);
        // The send button is the item's action view, so the click goes to that view and not to the
        // menu item.
        toolbar.getMenu().findItem(R.id.bug_send).getActionView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bugReportIsSentWithItsImage() throws Exception {
        HelpActivity help = openHelp();
        RecyclerView captures = openBugForm(help, "Crash", "The app closes on the whiteboard.");
        pickImage(help, captures);
        pickImage(help, captures);
        // Two picked images plus the placeholder make three rows, and each pick left one temporary
        // file.
        assertEquals(3, captures.getAdapter().getItemCount());
        assertEquals(2, tempPictures(help).length);

        // The newest image shows first; its delete button removes it and its temp file.
        View newest = row(captures, 0);
        assertNotNull(((ImageView) newest.findViewById(R.id.capture_bug)).getDrawable());
        // The placeholder row (index 2) hides its delete button.
        assertEquals(View.GONE, row(captures, 2).findViewById(R.id.delete_capture_bug).getVisibility());
        newest.findViewById(R.id.delete_capture_bug).performClick();
        assertEquals(2, captures.getAdapter().getItemCount());
        assertEquals(1, tempPictures(help).length);

        send(help);
        // After an accepted send the form closes and the help option list is shown again.
        waitFor(() -> help.findViewById(R.id.options_help) != null);
        JsonArray bugs = StubServer.data().getAsJsonObject("practiceServers").getAsJsonObject("north").getAsJsonArray("bugs");
        assertEquals(1, bugs.size());
        JsonObject bug = bugs.get(0).getAsJsonObject();
        assertEquals("Crash", bug.get("titulo").getAsString());
        assertEquals("The app closes on the whiteboard.", bug.get("descripcion").getAsString());
        // Only one resource is sent: two images were picked and one was deleted.
        assertEquals(1, bug.getAsJsonObject("recursos").size());
        // The picked PNG arrives compressed, as a JPEG.
        byte[] image = Base64.getDecoder().decode(bug.getAsJsonObject("recursos").get("recurso1").getAsString());
        // JPEG data always begins with the bytes FF D8, so these two bytes show the image was
        // re-encoded before upload.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(image, 2));
        assertEquals(0, tempPictures(help).length);
    }

    @Test
    public void bugFormNeedsBothFieldsShowsErrorsAndRetries() throws Exception {
        HelpActivity help = openHelp();
        // A description made only of spaces counts as empty, so the form refuses to send it.
        RecyclerView captures = openBugForm(help, "Crash", "   ");
        send(help);
        assertEquals(help.getString(R.string.error_all_fields_required), message(latestDialog()));
        latestDialog().dismiss();
        ((EditText) help.findViewById(R.id.subject_bug)).setText("");
        ((EditText) help.findViewById(R.id.descriptions_bug)).setText("It closes.");
        send(help);
        assertEquals(help.getString(R.string.error_all_fields_required), message(latestDialog()));
        latestDialog().dismiss();

        // An error status, then no connection: the error shows, the form and its picture stay.
        SessionManager session = SessionManager.getInstance();
        String token = session.getToken();
        String domain = session.getDomain();
        ((EditText) help.findViewById(R.id.subject_bug)).setText("Crash");
        // A rejected token makes the send fail with the session error rather than a connection
        // error.
        session.setToken("stale");
        send(help);
        Dialog error = waitForError();
        assertEquals(help.getString(R.string.error_session), message(error));
        error.dismiss();

        session.setToken(token);
        // This domain cannot be reached, so the next send fails with a connection error.
        session.setDomain("localhost:1/north/");
        // The picture is added before the failing send, which shows that the failure keeps it for
        // the retry.
        pickImage(help, captures);
        send(help);
        error = waitForError();
        assertEquals(help.getString(R.string.error_connection), message(error));
        assertEquals(1, tempPictures(help).length);
        assertNotNull(help.findViewById(R.id.subject_bug));
        JsonObject north = StubServer.data().getAsJsonObject("practiceServers").getAsJsonObject("north");
        // No report was recorded, because neither failed send created the bugs array.
        assertFalse(north.has("bugs"));

        // The retry posts the report with its picture; then the temp files go.
        error.dismiss();
        session.setDomain(domain);
        send(help);
        waitFor(() -> help.findViewById(R.id.options_help) != null);
        // The retry posts the report with the picture that survived the failed attempt.
        assertEquals(1, north.getAsJsonArray("bugs").get(0).getAsJsonObject().getAsJsonObject("recursos").size());
        assertEquals(0, tempPictures(help).length);
    }

    @Test
    public void bugReportAnsweredAfterLeavingTheFormClearsItsPictures() throws Exception {
        HelpActivity help = openHelp();
        pickImage(help, openBugForm(help, "Crash", "It closes."));
        // The latch from hold keeps the matching bug request unanswered until it is counted down,
        // which happens only after the user has left the form.
        CountDownLatch answer = hold("help.php", "bug", "accion", "bug");
        Toolbar toolbar = help.findViewById(R.id.toolbar_bug);
        waitFor(() -> toolbar.getMenu().findItem(R.id.bug_send) != null);
        // The click is made without send()'s looper idle, so the request is still pending when the
        // user navigates up.
        toolbar.getMenu().findItem(R.id.bug_send).getActionView().performClick();
        // The user goes up to the help list before the server's 200.
        shadowOf(help).clickMenuItem(android.R.id.home);
        // One second of main-looper time lets the navigation finish while the answer is still
        // held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        answer.countDown();
        JsonObject north = StubServer.data().getAsJsonObject("practiceServers").getAsJsonObject("north");
        // The late answer is still recorded and still clears the temporary pictures, even though
        // the form is gone.
        waitFor(() -> north.has("bugs") && tempPictures(help).length == 0);
        assertNotNull(help.findViewById(R.id.options_help));
    }

    static Dialog waitForError() {
        // ProgressDialog is also a dialog shown during the send, so the wait skips it and returns
        // the next dialog that is showing.
        waitFor(() -> !(latestDialog() instanceof android.app.ProgressDialog) && latestDialog().isShowing());
        return latestDialog();
    }
}
