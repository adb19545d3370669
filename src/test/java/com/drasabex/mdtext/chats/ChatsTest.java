/*
 * Tests the Chats page of MainActivity and the chat room in TextActivity end to end. Each test
 * signs in from the app's start, reads the rendered rows out of the RecyclerViews and checks them
 * against the data the test server answers with. Some tests change that data through
 * StubServer.data() or hold an answer back with hold(). openChats and row wait on the main looper
 * until the loads and the layout have settled, because answers arrive on other threads and a late
 * answer would replace the rows being checked.
 */
package com.drasabex.mdtext.chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.drasabex.mdtext.AppTestCase;
import com.drasabex.mdtext.R;
import com.drasabex.mdtext.auth.SessionManager;
import com.drasabex.mdtext.managers.MainActivity;
import com.drasabex.mdtext.managers.TextActivity;
import com.drasabex.mdtext.managers.VisualizeActivity;
import com.drasabex.mdtext.models.chat.Message;
import com.drasabex.mdtext.models.chat.RoomsChat;
import com.drasabex.mdtext.views.adapters.ChatsAdapter;
import com.drasabex.mdtext.views.adapters.MessageAdapter;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import okhttp3.Request;
import okhttp3.Response;

import stubs.StubServer;

public class ChatsTest extends AppTestCase {

    /**
     * The first room has a single guest, so its guests line is empty and its name shows that
     * guest's initials; its badge shows the unread count as text.
     */
    @Test
    public void roomsShowGuestsLastMessageAndUnreadCount() {
        RecyclerView rooms = openChats(signIn());

        View single = row(rooms, 0);
        assertEquals("LG", text(single, R.id.name_chats));
        assertEquals("", text(single, R.id.guests_chats));
        assertEquals("Yes, I can", text(single, R.id.last_message_chats));
        assertEquals("2024-05-02 09:20", text(single, R.id.date_chats));
        TextView badge = badge(single);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
        // The guest's photo comes from the server.
        waitFor(() -> ((ImageView) single.findViewById(R.id.photo_chats)).getDrawable() != null);

        // A group room lists its guests' initials joined by ", "; its picture is a local drawable,
        // so it is checked without waiting.
        View group = row(rooms, 1);
        assertEquals("Night shift", text(group, R.id.name_chats));
        assertEquals("LG, MR", text(group, R.id.guests_chats));
        assertNotNull(((ImageView) group.findViewById(R.id.photo_chats)).getDrawable());
        // No unread messages: no badge.
        assertEquals(View.GONE, badge(group).getVisibility());
    }

    @Test
    public void roomShowsOwnMessagesRightAndOthersLeft() {
        MainActivity main = signIn();
        row(openChats(main), 0).performClick();
        // The room is built from the Intent that the row click produced, so it gets the extras the
        // Chats page put in.
        TextActivity room = Robolectric.buildActivity(TextActivity.class, nextStarted(main)).setup().get();
        assertEquals("LG", ((TextView) room.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Online", ((TextView) room.findViewById(R.id.subtitle_text)).getText().toString());
        // Waits for the room's four loaded messages before reading rows.
        RecyclerView messages = roomMessages(room, 4);
        waitFor(() -> ((ImageView) room.findViewById(R.id.picture_text)).getDrawable() != null);

        // Others' messages: decrypted, no delete button; this one came through a mailing list.
        View others = row(messages, 0);
        // Rows of others' messages are laid out without a delete button, so findViewById gives
        // null rather than a hidden view.
        assertEquals("Staff meeting moved to 3 pm", text(others, R.id.text_message_chat));
        assertNull(others.findViewById(R.id.button_delete_message_chat));
        assertEquals(View.VISIBLE, others.findViewById(R.id.broadcast_message_chat).getVisibility());

        View own = row(messages, 1);
        assertEquals("Thanks, see you there", text(own, R.id.text_message_chat));
        assertNotNull(own.findViewById(R.id.button_delete_message_chat));
        assertEquals(View.VISIBLE, own.findViewById(R.id.sent_message_chat).getVisibility());
        assertEquals(View.GONE, own.findViewById(R.id.sending_message_chat).getVisibility());
        assertEquals(View.GONE, own.findViewById(R.id.broadcast_message_chat).getVisibility());
        // The read line joins the reader's name, a fixed phrase and the read time with " - "; row
        // 3 has no reader, so its line is hidden.
        assertEquals("Luis Garcia - Read your message - 2024-05-02 09:12", text(own, R.id.read_date_message_chat));
        assertEquals(View.GONE, row(messages, 3).findViewById(R.id.read_date_message_chat).getVisibility());

        // A message of the user's with no date yet is being sent: its text as typed.
        Message pending = new Gson().fromJson("{id_mensaje: 0, id_usuario: 7, solicita: 7, usuario: 'Ana Lopez',"
                + " mensaje: 'On my way', fecha: '', extension: '', id_listmsj: '', leidos: []}", Message.class);
        ((MessageAdapter) messages.getAdapter()).insertMessage(4, pending);
        // Position 4 puts the pending message after the four loaded ones; its empty fecha is what
        // shows it as still sending.
        View sending = row(messages, 4);
        assertEquals("On my way", text(sending, R.id.text_message_chat));
        assertEquals(View.VISIBLE, sending.findViewById(R.id.sending_message_chat).getVisibility());
        assertEquals(View.GONE, sending.findViewById(R.id.sent_message_chat).getVisibility());
    }

    @Test
    public void attachmentOpensTheFileThatTheServerPrepared() throws Exception {
        MainActivity main = signIn();
        row(openChats(main), 1).performClick();
        Intent intent = nextStarted(main);
        assertEquals("drawable://" + R.drawable.ic_group, intent.getStringExtra("picture"));
        TextActivity room = Robolectric.buildActivity(TextActivity.class, intent).setup().get();
        waitFor(() -> ((ImageView) room.findViewById(R.id.picture_text)).getDrawable() != null);

        ImageView file = row(roomMessages(room, 1), 0).findViewById(R.id.file_message_chat);
        assertEquals(View.VISIBLE, file.getVisibility());
        // The shadow records which resource the bitmap was decoded from, here the PDF icon shown
        // for the attachment.
        assertEquals(R.drawable.pdf_icon, shadowOf(((BitmapDrawable) file.getDrawable()).getBitmap()).getCreatedFromResId());
        file.performClick();
        Intent page = nextStarted(room);
        // The next screen gets visualize 3, a protected.php URL and the session's cookies.
        assertEquals(3, page.getIntExtra("visualize", 0));
        String url = page.getStringExtra("url");
        assertTrue(url.endsWith("/text/protected.php"));
        assertTrue(page.getParcelableArrayListExtra("cookies").toString().contains("STUBSESSID"));

        // What the WebView is handed: this session's file.
        Request request = new Request.Builder().url(url).build();
        // Fetching that URL through the session's client returns the content of the prepared file.
        try (Response response = SessionManager.getInstance().newCall(request).execute()) {
            assertEquals("%PDF-1.4 Night shift roster, May", response.body().string());
        }
    }

    @Test
    public void deletedMessageGoesAtOnceAndAnErrorShows() {
        MainActivity main = signIn();
        row(openChats(main), 0).performClick();
        TextActivity room = Robolectric.buildActivity(TextActivity.class, nextStarted(main)).setup().get();
        RecyclerView messages = roomMessages(room, 4);

        View delete = row(messages, 1).findViewById(R.id.button_delete_message_chat);
        delete.performClick();
        // A second tap while the row goes deletes nothing more.
        delete.performClick();
        // The row leaves at once, 4 → 3, before the server answers, and the second tap on the same
        // button removes nothing more.
        assertEquals(3, messages.getAdapter().getItemCount());
        // Message 12 is gone from the server too.
        waitFor(() -> serverMessages().size() == 3);
        // With message 12 gone, index 1 of the server's first room now holds message 13.
        assertEquals(13, serverMessages().get(1).getAsJsonObject().get("id_mensaje").getAsInt());

        // A wrong text token makes the server refuse the next delete: the row still leaves
        // locally, 3 → 2, and the session error dialog shows.
        SessionManager.getInstance().setTokenText("stale");
        row(messages, 2).findViewById(R.id.button_delete_message_chat).performClick();
        assertEquals(2, messages.getAdapter().getItemCount());
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        assertEquals(room.getString(R.string.error_session), shadowOf((AlertDialog) latestDialog()).getMessage().toString());
    }

    @Test
    public void deletingEveryRoomReloadsThePage() {
        RecyclerView rooms = openChats(signIn());
        delete(row(rooms, 0));
        // Deleting the first of two rooms leaves one row and one room on the server.
        waitFor(() -> rooms.getAdapter().getItemCount() == 1);
        assertEquals(1, StubServer.data().getAsJsonArray("salas").size());
        assertEquals("Night shift", text(row(rooms, 0), R.id.name_chats));

        // Meanwhile somebody opens a room with the user.
        StubServer.data().getAsJsonArray("salas").add(JsonParser.parseString("{id_sala: 3, titulo: 'Day shift',"
                + " badges: '1', mensajes: [], invitados: [{id_usuario: 10, imagen: 'pedro.png', iniciales: 'PD'}]}"));
        // Deleting the last row empties the list, which makes the page load again; only that
        // reload can show the room added meanwhile.
        delete(row(rooms, 0));
        waitFor(() -> rooms.getAdapter().getItemCount() == 1 && "Day shift".equals(text(row(rooms, 0), R.id.name_chats)));
    }

    @Test
    public void twoRoomsDeletedAtOnceBothGo() {
        RecyclerView rooms = openChats(signIn());
        // The second room's answer comes after the first room's row is gone.
        CountDownLatch answer = hold("text.php", "borrar", "id_sala", "2");
        delete(row(rooms, 1));
        delete(row(rooms, 0));
        // While that answer is held, only one row has gone. After release, the late answer still
        // removes its row, now at position 0, and the server keeps no rooms.
        waitFor(() -> rooms.getAdapter().getItemCount() == 1);
        answer.countDown();
        waitFor(() -> StubServer.data().getAsJsonArray("salas").size() == 0 && rooms.getAdapter().getItemCount() == 0);
    }

    @Test
    public void addContactOpensARoomWithIt() {
        MainActivity main = signIn();
        RecyclerView rooms = openChats(main);
        shadowOf(main).clickMenuItem(R.id.chats_add_contact);
        Intent intent = nextStarted(main);
        // Add contact opens the next screen with visualize 2; its contact list is the first child
        // of content_visualize.
        assertEquals(2, intent.getIntExtra("visualize", 0));
        VisualizeActivity add = Robolectric.buildActivity(VisualizeActivity.class, intent).setup().get();
        RecyclerView contacts = (RecyclerView) ((ViewGroup) add.findViewById(R.id.content_visualize)).getChildAt(0);
        waitFor(() -> contacts.getAdapter().getItemCount() == 5);

        // Row 3 is laid out without a job field, unlike contact rows such as row 4.
        assertEquals("South Clinic", text(row(contacts, 3), R.id.name_contact));
        assertNull(row(contacts, 3).findViewById(R.id.job_contact));
        View pedro = row(contacts, 4);
        assertEquals("Pedro Diaz", text(pedro, R.id.name_contact));
        assertEquals("Receptionist", text(pedro, R.id.job_contact));
        // Tapping a contact makes the add screen finish.
        pedro.performClick();
        waitFor(add::isFinishing);

        // Back on the Chats page.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
        waitFor(() -> rooms.getAdapter().getItemCount() == 3 && "PD".equals(text(row(rooms, 2), R.id.name_chats)));
    }

    /**
     * Opens the Chats page from the navigation bar and waits for its rooms: the page loads them
     * when it starts and again when it comes on screen, and a later answer would replace the rows.
     */
    private static RecyclerView openChats(MainActivity main) {
        ChatsFragment page = null;
        // If several fragments are ChatsFragment, the last one in the list is used.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ChatsFragment) {
                page = (ChatsFragment) fragment;
            }
        }
        RecyclerView rooms = page.getView().findViewById(R.id.recyclerView_chats);
        ChatsAdapter adapter = (ChatsAdapter) rooms.getAdapter();
        // First the load made when the page starts: two rooms.
        waitFor(() -> adapter.getItemCount() == 2);
        // Kept by reference: the wait below ends when the adapter holds a different list object,
        // so the load made on showing the page has answered even if its rows are equal.
        List<RoomsChat> started = adapter.getVisibleChats();
        main.findViewById(R.id.navigation_chats).performClick();
        waitFor(() -> adapter.getVisibleChats() != started);
        return rooms;
    }

    private static RecyclerView roomMessages(TextActivity room, int count) {
        // The messages list is the first child of the room's fragment container.
        RecyclerView messages = (RecyclerView) ((ViewGroup) room.findViewById(R.id.fragment_container_text)).getChildAt(0);
        waitFor(() -> messages.getAdapter().getItemCount() == count);
        return messages;
    }

    /** The row at that position, once the list has scrolled to it and laid it out. */
    private static View row(RecyclerView list, int position) {
        // Scrolling makes the RecyclerView bind a holder for that position; until the layout pass
        // has run, findViewHolderForAdapterPosition returns null.
        list.scrollToPosition(position);
        waitFor(() -> !list.isLayoutRequested() && list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The BadgeView that the row put over its photo. */
    private static TextView badge(View row) {
        // BadgeView adds itself to the photo's parent after the photo, so it is child 1 there;
        // this relies on the photo being child 0.
        ViewGroup frame = (ViewGroup) row.findViewById(R.id.photo_chats).getParent();
        return (TextView) frame.getChildAt(1);
    }

    /** Long-press -> Delete: the row's context menu. */
    private static void delete(View row) {
        // Builds the menu the row would show on a long-press and runs its first item, after
        // checking that it is Delete.
        ContextMenuBuilder menu = new ContextMenuBuilder(row.getContext());
        row.createContextMenu(menu);
        assertEquals("Delete", menu.getItem(0).getTitle().toString());
        menu.performItemAction(menu.getItem(0), 0);
    }

    private static JsonArray serverMessages() {
        // Messages of the first room as the server now holds them, after any deletes.
        return StubServer.data().getAsJsonArray("salas").get(0).getAsJsonObject().getAsJsonArray("mensajes");
    }
}
