/*
 * Robolectric tests of the Directory page on the signed-in main screen. They cover the listed
 * contacts, row taps that start mail and call intents, search filtering, and error dialogs that
 * depend on whether the page is visible. Each test calls signIn from AppTestCase and then
 * openDirectory, which returns only after the page's progress bar is gone, so the list is loaded
 * before any row is read. The static helpers openDirectory, row, text and message are public so
 * HelpTest can reuse them.
 */
package com.drasabex.mdtext.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasabex.mdtext.AppTestCase;
import com.drasabex.mdtext.R;
import com.drasabex.mdtext.auth.SessionManager;
import com.drasabex.mdtext.managers.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DirectoryTest extends AppTestCase {

    /** Opens the Directory page with the navigation bar and waits for its list. */
    public static DirectoryFragment openDirectory(MainActivity main) {
        // Tapping the bottom navigation item brings the Directory page up.
        main.findViewById(R.id.navigation_directory).performClick();
        // The page is found by type among the attached fragments, and get() throws if no
        // DirectoryFragment is attached. The wait that follows relies on the page hiding its
        // progress bar once its load ends.
        DirectoryFragment page = (DirectoryFragment) main.getSupportFragmentManager().getFragments()
                .stream().filter(f -> f instanceof DirectoryFragment).findFirst().get();
        waitFor(() -> page.getView().findViewById(R.id.progressBar_directory).getVisibility() == View.GONE);
        return page;
    }

    /**
     * Reads the page's RecyclerView from the fragment's root view, so the page must already have a
     * view.
     */
    static RecyclerView list(DirectoryFragment page) {
        return page.getView().findViewById(R.id.recyclerView_directory);
    }

    /** The shown row at the position, scrolled to. */
    public static View row(RecyclerView list, int position) {
        // A RecyclerView binds only the rows it lays out, so the row is scrolled into place first.
        // The wait then lasts until no adapter update is pending and a holder is bound at that
        // position; without it, findViewHolderForAdapterPosition can return null.
        list.scrollToPosition(position);
        waitFor(() -> !list.hasPendingAdapterUpdates() && list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Casts the found view to TextView, so the id must name a TextView or a subclass such as
     * EditText or Button.
     */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * AlertDialog shows its message text in the platform view android.R.id.message, so this reads
     * the message of any dialog built that way.
     */
    public static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void listsPeopleAndMailsAndCalls() {
        MainActivity main = signIn();
        RecyclerView list = list(openDirectory(main));
        // The directory holds four entries, and row 0 is the one with every field filled in.
        assertEquals(4, list.getAdapter().getItemCount());

        View ana = row(list, 0);
        assertEquals("Ana Lopez", text(ana, R.id.name_person_directory));
        assertEquals("Nurse", text(ana, R.id.title_at_practice_person_directory));
        assertEquals("ana.lopez@north.example", text(ana, R.id.email_person_directory));
        assertEquals("555-0101", text(ana, R.id.phone_person_directory));
        assertEquals("555-0201", text(ana, R.id.cell_phone_person_directory));
        ImageView photo = ana.findViewById(R.id.photo_person_directory);
        // The photo loads asynchronously, so the test only waits for a drawable to appear rather
        // than checking its content.
        waitFor(() -> photo.getDrawable() != null);

        // Row 3 has no title, email or phones, and each empty field shows the placeholder "-----".
        View dario = row(list, 3);
        assertEquals("Dario Gil", text(dario, R.id.name_person_directory));
        for (int id : new int[] {R.id.title_at_practice_person_directory, R.id.email_person_directory,
                R.id.phone_person_directory, R.id.cell_phone_person_directory}) {
            assertEquals("-----", text(dario, id));
        }
        // Tapping a placeholder email must start nothing, so no mail intent is built from "-----".
        dario.findViewById(R.id.email_person_directory).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());

        // Row 0 is fetched again because scrolling to row 3 may have recycled its earlier view
        // holder.
        ana = row(list, 0);
        ana.findViewById(R.id.email_person_directory).performClick();
        // An email tap starts ACTION_SENDTO with a mailto: URI built from the shown address.
        Intent mail = nextStarted(main);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:ana.lopez@north.example", mail.getData().toString());

        // Without CALL_PHONE the permission is asked for, and no call is placed.
        ana.findViewById(R.id.phone_person_directory).performClick();
        // Robolectric records a runtime permission request both as the last requested permission
        // and as a started activity. That activity is consumed here, so the next check proves that
        // no call intent followed it.
        assertEquals(Manifest.permission.CALL_PHONE,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(main).getNextStartedActivity().getAction());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Granting CALL_PHONE on the application means the next phone tap places the call
        // directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        ana.findViewById(R.id.cell_phone_person_directory).performClick();
        Intent call = nextStarted(main);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The cell phone field gives tel:555-0201, the number shown for row 0.
        assertEquals("tel:555-0201", call.getData().toString());
    }

    @Test
    public void searchFiltersAndWidensAgain() {
        MainActivity main = signIn();
        RecyclerView list = list(openDirectory(main));
        Toolbar toolbar = main.findViewById(R.id.toolbar_main);
        // The toolbar menu for this page is filled in asynchronously, so the search item may be
        // absent at first.
        waitFor(() -> toolbar.getMenu().findItem(R.id.directory_search) != null);
        MenuItem search = toolbar.getMenu().findItem(R.id.directory_search);
        View navigation = main.findViewById(R.id.navigation_main);

        // Expanding the search action hides the bottom navigation, and collapsing it shows the
        // navigation again.
        search.expandActionView();
        assertEquals(View.GONE, navigation.getVisibility());
        // The text field inside the AppCompat SearchView; setting its text feeds the query to the
        // page's filter.
        EditText field = search.getActionView().findViewById(android.support.v7.appcompat.R.id.search_src_text);

        // Each case gives the query, the name expected in the first row and the expected row
        // count. "PHYSICIAN" shows that matching ignores case. "555-02" after "555-0203" shows
        // that a shorter query widens the list from one row back to three. The empty query
        // restores all four rows.
        String[][] cases = {
                {"PHYSICIAN", "Bruno Diaz", "1"},        // position
                {"carla.ruiz@", "Carla Ruiz", "1"},     // email
                {"555-0203", "Carla Ruiz", "1"},        // cell phone
                {"555-02", "Ana Lopez", "3"},           // fewer characters: wider again
                {"ana lo", "Ana Lopez", "1"},           // name and surname
                {"", "Ana Lopez", "4"},
        };
        for (String[] c : cases) {
            field.setText(c[0]);
            // The query is passed as the assertion message, so a failure names the case that
            // broke.
            assertEquals(c[0], Integer.parseInt(c[2]), list.getAdapter().getItemCount());
            assertEquals(c[0], c[1], text(row(list, 0), R.id.name_person_directory));
        }

        search.collapseActionView();
        assertEquals(View.VISIBLE, navigation.getVisibility());
    }

    @Test
    public void errorShowsOnlyWhileVisibleAndThePageReloads() {
        MainActivity main = signIn();
        DirectoryFragment page = openDirectory(main);
        // The session's domain and token are saved so they can be restored after they are changed
        // to cause errors.
        SessionManager session = SessionManager.getInstance();
        String domain = session.getDomain();
        String token = session.getToken();

        // No connection while the page is shown: the error shows.
        session.setDomain("localhost:1/north/");
        // Switching the visible hint off and then on makes the page load again with the changed
        // session.
        page.setUserVisibleHint(false);
        page.setUserVisibleHint(true);
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        AlertDialog error = (AlertDialog) latestDialog();
        assertEquals(main.getString(R.string.error_connection), message(error));
        error.dismiss();

        // An error status that arrives after the page was swiped away shows nothing.
        session.setDomain(domain);
        // A token the server rejects produces an error status instead of a connection failure.
        session.setToken("stale");
        page.setUserVisibleHint(false);
        page.setUserVisibleHint(true);
        // The page is hidden again while the request is still running, so its answer arrives when
        // the page is not visible.
        page.setUserVisibleHint(false);
        waitFor(() -> page.getView().findViewById(R.id.progressBar_directory).getVisibility() == View.GONE);
        // The latest dialog is the connection error dismissed earlier, so no new dialog appeared
        // for the late error.
        assertFalse(latestDialog().isShowing());

        // Shown again, the page reloads.
        session.setToken(token);
        // With the real token back, showing the page reloads it and the list returns to four rows
        // without an error.
        page.setUserVisibleHint(true);
        waitFor(() -> list(page).getAdapter().getItemCount() == 4);
        assertFalse(latestDialog().isShowing());
    }
}
