/*
 * Drives the mailing-lists screen of TextActivity against the stub server: the lists and their
 * counts, deleting lists, members and messages, a category list that cannot be edited, a list's
 * messages with read receipts and attachments, and adding participants. Each test signs in and
 * opens the screen through openLists. It then reaches views only through list and row, which wait
 * until the asynchronous loads and layouts have produced the expected rows. Outcomes are checked
 * both on screen and in StubServer.data(), whose JSON reflects what the requests did. The two
 * concurrent-delete tests use the latch from hold to release one delete's answer only after
 * another row has already gone.
 */
package com.drasabex.mdtext.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.drasabex.mdtext.AppTestCase;
import com.drasabex.mdtext.R;
import com.drasabex.mdtext.auth.SessionManager;
import com.drasabex.mdtext.managers.MainActivity;
import com.drasabex.mdtext.managers.TextActivity;
import com.drasabex.mdtext.models.chat.Contact;
import com.drasabex.mdtext.models.chat.MessageMailingList;
import com.drasabex.mdtext.views.adapters.MessageMailingListAdapter;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.util.concurrent.CountDownLatch;

import okhttp3.Request;
import okhttp3.Response;
import stubs.StubServer;

public class MailingListsTest extends AppTestCase {

    @Test
    public void listsShowTitlesAndMembersAndOwnOnesDelete() {
        TextActivity text = openLists();
        assertEquals("Mailing lists", text(text.findViewById(R.id.title_text)));
        RecyclerView lists = list(text, R.id.recyclerView_mailing_lists, 3);
        assertEquals("Front desk: 2", text(row(lists, 0).findViewById(R.id.title_mailing_list)));
        assertEquals("Luis Garcia, Marta Ruiz", text(row(lists, 0).findViewById(R.id.guests_mailing_list)));
        // The second list is the untitled one, so its row shows a generic label before the member
        // count.
        assertEquals("Recipients: 1", text(row(lists, 1).findViewById(R.id.title_mailing_list)));
        assertEquals("Pedro Diaz", text(row(lists, 1).findViewById(R.id.guests_mailing_list)));

        // Deleting the second list shifts Schedules up to position 1, which the next checks rely
        // on.
        delete(row(lists, 1));
        waitFor(() -> lists.getAdapter().getItemCount() == 2);
        assertEquals("Schedules: 3", text(row(lists, 1).findViewById(R.id.title_mailing_list)));
        assertEquals(2, StubServer.data().getAsJsonArray("listas").size());
        // With two lists left, server index 1 holds id 3, so the deleted one was id 2 and the
        // others kept their order.
        assertEquals(3, serverList(1).get("id_lista").getAsInt());
    }

    @Test
    public void twoListsDeletedAtOnceBothGo() {
        RecyclerView lists = list(openLists(), R.id.recyclerView_mailing_lists, 3);
        // The second list's answer comes after the first list's row is gone.
        CountDownLatch answer = hold("text.php", "borrarListas", "id_lista", "2");
        // Row 1, list 2, is deleted first but its answer is held; row 0's answer goes through, so
        // the count falls to 2 and list 2 moves to position 0.
        delete(row(lists, 1));
        delete(row(lists, 0));
        waitFor(() -> lists.getAdapter().getItemCount() == 2);
        // Releasing the held answer now checks that it removes list 2 where it now is, not
        // whatever sits at its old position 1, which would be Schedules.
        answer.countDown();
        waitFor(() -> StubServer.data().getAsJsonArray("listas").size() == 1 && lists.getAdapter().getItemCount() == 1);
        assertEquals("Schedules: 3", text(row(lists, 0).findViewById(R.id.title_mailing_list)));
    }

    @Test
    public void categoryListIsReadOnly() {
        TextActivity text = openLists();
        RecyclerView lists = list(text, R.id.recyclerView_mailing_lists, 3);
        View schedules = row(lists, 2);
        // No menu items means a long-press on this category list offers nothing, not even Delete.
        assertEquals(0, menu(schedules).size());
        // Its row, reused for a list without category as on a scroll, offers Delete again.
        lists.getAdapter().bindViewHolder(lists.findContainingViewHolder(schedules), 1);
        assertEquals(1, menu(schedules).size());
        // Bound back to position 2 so the row shows Schedules again before its info button is
        // tapped.
        lists.getAdapter().bindViewHolder(lists.findContainingViewHolder(schedules), 2);

        schedules.findViewById(R.id.info_mailing_list).performClick();
        RecyclerView members = list(text, R.id.recyclerView_edit_mailing_list, 3);
        assertEquals("Schedules", text(text.findViewById(R.id.title_edit_mailing_list)));
        // Members of a category list get no Delete either, and Add participants is hidden.
        assertEquals(0, menu(row(members, 0)).size());
        assertEquals(View.GONE, text.findViewById(R.id.add_participants_edit_mailing_list).getVisibility());
    }

    @Test
    public void listShowsItsMessagesAndBackReturns() {
        TextActivity text = openLists();
        row(list(text, R.id.recyclerView_mailing_lists, 3), 0).performClick();
        // The messages view replaces the lists, with the list's name as title and its members as
        // subtitle.
        RecyclerView messages = list(text, R.id.recyclerView_mailing_list, 2);
        assertEquals("Front desk", text(text.findViewById(R.id.title_text)));
        assertEquals("Luis Garcia, Marta Ruiz", text(text.findViewById(R.id.subtitle_text)));
        // The list picture loads separately, so the test waits until a drawable is set.
        waitFor(() -> ((ImageView) text.findViewById(R.id.picture_text)).getDrawable() != null);

        View sent = row(messages, 0);
        assertEquals("Ana Lopez", text(sent.findViewById(R.id.name_user_message_mailing_list)));
        assertEquals("The front desk opens at 7 tomorrow", text(sent.findViewById(R.id.text_message_mailing_list)));
        assertEquals(View.VISIBLE, sent.findViewById(R.id.sent_message_mailing_list).getVisibility());
        assertEquals(View.GONE, sent.findViewById(R.id.sending_message_mailing_list).getVisibility());
        // Each reader gives one line, name - Read your message - date, and the lines are joined
        // with a newline, so two readers give two lines.
        assertEquals("Luis Garcia - Read your message - 2024-05-03 08:30\nMarta Ruiz - Read your message - 2024-05-03 09:10",
                text(sent.findViewById(R.id.read_date_message_mailing_list)));
        // A message nobody has read hides the read-date view instead of showing it empty.
        assertEquals(View.GONE, row(messages, 1).findViewById(R.id.read_date_message_mailing_list).getVisibility());

        // One with no date yet is being sent: its text as typed.
        ((MessageMailingListAdapter) messages.getAdapter()).insertItem(2, new Gson().fromJson("{id_listmsj: 0,"
                + " usuario: 'Ana Lopez', mensaje: 'On my way', fecha: '', extencion: '', leidos: []}", MessageMailingList.class));
        // Position 2 comes after the two loaded messages, so the inserted one becomes the third
        // row.
        View sending = row(messages, 2);
        assertEquals("On my way", text(sending.findViewById(R.id.text_message_mailing_list)));
        assertEquals(View.VISIBLE, sending.findViewById(R.id.sending_message_mailing_list).getVisibility());
        assertEquals(View.GONE, sending.findViewById(R.id.sent_message_mailing_list).getVisibility());

        // Back pops the screen's own back stack and returns to the lists with their three rows and
        // the original title.
        back(text);
        list(text, R.id.recyclerView_mailing_lists, 3);
        assertEquals("Mailing lists", text(text.findViewById(R.id.title_text)));
    }

    @Test
    public void attachmentOpensTheFileThatTheServerPrepared() throws Exception {
        TextActivity text = openLists();
        row(list(text, R.id.recyclerView_mailing_lists, 3), 0).performClick();
        ImageView file = row(list(text, R.id.recyclerView_mailing_list, 2), 1).findViewById(R.id.file_message_mailing_list);
        assertEquals(View.VISIBLE, file.getVisibility());
        // The icon is checked by the drawable resource the bitmap was created from, as
        // Robolectric's shadow records it.
        assertEquals(R.drawable.pdf_icon, shadowOf(((BitmapDrawable) file.getDrawable()).getBitmap()).getCreatedFromResId());
        file.performClick();
        Intent page = nextStarted(text);
        // The visualize extra is 3 for a file, against 2 for the mailing lists in openLists.
        assertEquals(3, page.getIntExtra("visualize", 0));
        String url = page.getStringExtra("url");
        assertTrue(url.endsWith("/text/protected.php"));
        // The cookies extra carries the stub server's session cookie along with the URL.
        assertTrue(page.getParcelableArrayListExtra("cookies").toString().contains("STUBSESSID"));
        // Requested through the signed-in session's client, the URL answers with the file the
        // server prepared.
        try (Response response = SessionManager.getInstance().newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals("%PDF-1.4 Front desk rota, May", response.body().string());
        }
    }

    @Test
    public void deletingEveryMessageReloadsTheList() {
        TextActivity text = openLists();
        row(list(text, R.id.recyclerView_mailing_lists, 3), 1).performClick();
        RecyclerView messages = list(text, R.id.recyclerView_mailing_list, 1);
        // The untitled list's messages view falls back to a generic title.
        assertEquals("Mailing list", text(text.findViewById(R.id.title_text)));

        // Meanwhile another message goes out to the list.
        JsonArray sent = serverList(1).getAsJsonArray("mensajes");
        // Added to the server data only, so this message can appear on screen only if the screen
        // reloads from the server.
        sent.add(JsonParser.parseString("{id_listmsj: 34, usuario: 'Ana Lopez', mensaje: 'Parking is open again',"
                + " fecha: '2024-05-04 10:00', extencion: '', leidos: []}"));
        row(messages, 0).findViewById(R.id.button_delete_message_mailing_list).performClick();
        // The server keeping one message shows the delete reached it; the adapter's only item
        // being id 34 shows the list was fetched again rather than just losing its row.
        waitFor(() -> sent.size() == 1 && messages.getAdapter().getItemCount() == 1
                && ((MessageMailingListAdapter) messages.getAdapter()).getMessages().get(0).getId_listmsj() == 34);
        assertEquals("Parking is open again", text(row(messages, 0).findViewById(R.id.text_message_mailing_list)));
    }

    @Test
    public void twoMessagesDeletedAtOnceBothGo() {
        TextActivity text = openLists();
        row(list(text, R.id.recyclerView_mailing_lists, 3), 0).performClick();
        RecyclerView messages = list(text, R.id.recyclerView_mailing_list, 2);
        // The second message's answer comes after the first message's row is gone.
        CountDownLatch answer = hold("text.php", "borrarListasMensajes", "id_listmsj", "32");
        // Row 1, message 32, goes first with its answer held, then row 0; the count drops to 1
        // once row 0's delete is done.
        row(messages, 1).findViewById(R.id.button_delete_message_mailing_list).performClick();
        row(messages, 0).findViewById(R.id.button_delete_message_mailing_list).performClick();
        waitFor(() -> messages.getAdapter().getItemCount() == 1);
        answer.countDown();
        // Once released, the held answer must still remove message 32 even though it has moved to
        // position 0.
        waitFor(() -> serverList(0).getAsJsonArray("mensajes").size() == 0 && messages.getAdapter().getItemCount() == 0);
    }

    @Test
    public void editListDeletesAMember() {
        TextActivity text = openLists();
        row(list(text, R.id.recyclerView_mailing_lists, 3), 0).findViewById(R.id.info_mailing_list).performClick();
        // Front desk has two members, and each row shows a name and a job.
        RecyclerView members = list(text, R.id.recyclerView_edit_mailing_list, 2);
        assertEquals("Front desk", text(text.findViewById(R.id.title_edit_mailing_list)));
        assertEquals("Luis Garcia", text(row(members, 0).findViewById(R.id.name_contact)));
        assertEquals("Nurse", text(row(members, 0).findViewById(R.id.job_contact)));
        // Unlike a category list, this one offers Add participants.
        assertEquals(View.VISIBLE, text.findViewById(R.id.add_participants_edit_mailing_list).getVisibility());

        delete(row(members, 0));
        waitFor(() -> members.getAdapter().getItemCount() == 1);
        assertEquals("Marta Ruiz", text(row(members, 0).findViewById(R.id.name_contact)));
        JsonArray left = serverList(0).getAsJsonArray("usuarios");
        assertEquals(1, left.size());
        // The server keeps one member, id 9, the one still shown.
        assertEquals(9, left.get(0).getAsJsonObject().get("id_usuario").getAsInt());
    }

    @Test
    public void addParticipantsFiltersPicksAndAddsThem() {
        TextActivity text = openLists();
        // Opens the editor of the untitled list, whose only member is Pedro.
        AutoCompleteTextView search = addParticipants(text);
        ListAdapter suggestions = search.getAdapter();
        // Not the practices nor Pedro, who is a member already.
        assertEquals(2, suggestions.getCount());
        search.setText("nurse");
        // Luis's job is Nurse, so the filter matches on job as well as name.
        assertEquals("Luis", ((Contact) suggestions.getItem(0)).getNombre());
        search.setText("north");
        assertEquals(2, suggestions.getCount());
        pick(search, "ruiz");
        // Marta and Luis are picked in that order, which is also the order of the picked rows.
        pick(search, "gar");
        RecyclerView picked = list(text, R.id.recyclerView_add_participants, 2);
        assertEquals("Marta Ruiz", text(row(picked, 0).findViewById(R.id.name_autocomplete)));
        assertEquals("Physician", text(row(picked, 0).findViewById(R.id.job_autocomplete)));
        search.setText("ruiz");
        // Picked contacts leave the suggestions, so searching for Marta finds nothing.
        assertEquals(0, suggestions.getCount());

        text.findViewById(R.id.button_add_participants).performClick();
        RecyclerView members = list(text, R.id.recyclerView_edit_mailing_list, 3);
        // New members follow Pedro in pick order, so Luis, picked second, is the third row.
        assertEquals("Luis Garcia", text(row(members, 2).findViewById(R.id.name_contact)));
        assertEquals(3, serverList(1).getAsJsonArray("usuarios").size());
        back(text);
        // Back on the lists, the untitled list's count shows 1 + 2 = 3.
        assertEquals("Recipients: 3", text(row(list(text, R.id.recyclerView_mailing_lists, 3), 1).findViewById(R.id.title_mailing_list)));
    }

    @Test
    public void pickedContactGoesBackAndNoneSendsNothing() {
        TextActivity text = openLists();
        AutoCompleteTextView search = addParticipants(text);
        pick(search, "ruiz");
        RecyclerView picked = list(text, R.id.recyclerView_add_participants, 1);
        row(picked, 0).findViewById(R.id.delete_autocomplete).performClick();
        // Removing the only picked contact empties the picked list, and after that she can be
        // suggested again.
        assertEquals(0, picked.getAdapter().getItemCount());
        search.setText("ruiz");
        assertEquals(1, search.getAdapter().getCount());

        // None picked: Add sends nothing and stays.
        text.findViewById(R.id.button_add_participants).performClick();
        waitFor(() -> true);
        // Finding the same search field shows the screen stayed, and the server still holds only
        // Pedro.
        assertSame(search, text.findViewById(R.id.search_add_participants));
        assertEquals(1, serverList(1).getAsJsonArray("usuarios").size());
    }

    /** Signs in, opens the Chats page and its menu's Mailing lists. */
    private static TextActivity openLists() {
        MainActivity main = signIn();
        main.findViewById(R.id.navigation_chats).performClick();
        waitFor(() -> true);
        shadowOf(main).clickMenuItem(R.id.chats_mailing_lists);
        // Robolectric records started activities instead of launching them, so the TextActivity
        // below is built from the captured intent.
        Intent intent = nextStarted(main);
        assertEquals(2, intent.getIntExtra("visualize", 0));
        return Robolectric.buildActivity(TextActivity.class, intent).setup().get();
    }

    /** The untitled list's editor, then Add participants, once the contacts have come. */
    private static AutoCompleteTextView addParticipants(TextActivity text) {
        // Row 1 is the untitled list; its editor must show its one member before Add participants
        // is tapped.
        row(list(text, R.id.recyclerView_mailing_lists, 3), 1).findViewById(R.id.info_mailing_list).performClick();
        list(text, R.id.recyclerView_edit_mailing_list, 1);
        text.findViewById(R.id.add_participants_edit_mailing_list).performClick();
        waitFor(() -> text.findViewById(R.id.search_add_participants) != null);
        AutoCompleteTextView search = text.findViewById(R.id.search_add_participants);
        // Clearing the text on every pass reruns the filter, so suggestions show as soon as the
        // contacts have arrived rather than staying empty from an earlier filter.
        waitFor(() -> {
            search.setText("");
            return search.getAdapter().getCount() > 0;
        });
        return search;
    }

    /** Types the text and taps the only suggestion. */
    private static void pick(AutoCompleteTextView search, String typed) {
        search.setText(typed);
        // Exactly one suggestion must match, so the tapped item is the intended contact.
        assertEquals(1, search.getAdapter().getCount());
        search.showDropDown();
        ListView dropDown = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        // The popup lays out its rows later, so the test waits until the single row exists before
        // clicking it.
        waitFor(() -> dropDown.getChildCount() == 1);
        dropDown.performItemClick(dropDown.getChildAt(0), 0, 0);
        // A handled pick empties the search field, which marks the pick as done.
        waitFor(() -> search.getText().length() == 0);
    }

    /** Back: the screen's back stack (Robolectric's Activity.onBackPressed only finishes). */
    private static void back(Activity activity) {
        // popBackStackImmediate returns false when nothing is popped, so a screen with no back
        // entry fails here.
        assertTrue(activity.getFragmentManager().popBackStackImmediate());
    }

    /** The RecyclerView with that id, once the screen shows it with that many rows. */
    private static RecyclerView list(Activity activity, int id, int count) {
        // Checked for null before the cast, since the view exists only once the screen has shown
        // it.
        waitFor(() -> activity.findViewById(id) != null
                && ((RecyclerView) activity.findViewById(id)).getAdapter().getItemCount() == count);
        return activity.findViewById(id);
    }

    /** The row at that position, once the list has scrolled to it and laid it out. */
    private static View row(RecyclerView list, int position) {
        // scrollToPosition only asks for a layout, so the holder is read after that layout has run
        // and bound the position.
        list.scrollToPosition(position);
        waitFor(() -> !list.isLayoutRequested() && list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The row's long-press menu. */
    private static ContextMenuBuilder menu(View row) {
        // Filling a fresh menu builder collects whatever items the row adds on a long-press; an
        // empty builder means it offers none.
        ContextMenuBuilder menu = new ContextMenuBuilder(row.getContext());
        row.createContextMenu(menu);
        return menu;
    }

    /** Long-press -> Delete. */
    private static void delete(View row) {
        ContextMenuBuilder menu = menu(row);
        // Fails unless the first item is Delete, so a row offering something else is caught before
        // anything runs.
        assertEquals("Delete", menu.getItem(0).getTitle().toString());
        // Runs the item's action as a tap on it would.
        menu.performItemAction(menu.getItem(0), 0);
    }

    private static com.google.gson.JsonObject serverList(int index) {
        // Reads from the stub's data, so it reflects every request handled so far.
        return StubServer.data().getAsJsonArray("listas").get(index).getAsJsonObject();
    }
}
