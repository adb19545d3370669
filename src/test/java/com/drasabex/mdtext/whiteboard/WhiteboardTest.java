/*
 * Tests the Whiteboard page that MainActivity shows after sign-in, against the stub server's posts
 * for the north practice. It covers posts and their comments in one flat list, links and
 * resources, likes, comments written in VisualizeActivity, and deletion with its permission check.
 * openWhiteboard waits for the seventh seed row, so every test starts from the full list. row
 * returns null for a row not yet laid out, so waiting conditions check it for null first. Server
 * state is read back through posts and post from StubServer.data().
 */
package com.drasabex.mdtext.whiteboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.drasabex.mdtext.AppTestCase;
import com.drasabex.mdtext.R;
import com.drasabex.mdtext.auth.SessionManager;
import com.drasabex.mdtext.managers.MainActivity;
import com.drasabex.mdtext.managers.VisualizeActivity;
import com.drasabex.mdtext.views.adapters.WhiteboardAdapter;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubs.StubServer;

/**
 * The Whiteboard page from the app's start. The seed's flat list: 0 Carlos's post with a link
 * resource, 1 Carlos's post (liked by Marta), 2 Ana's comment, 3 Marta's comment, 4 Ana's post
 * (no likes), 5 Carlos's comment, 6 Marta's post with a document (liked by Ana and Carlos).
 * A tall screen keeps every row laid out.
 */
@Config(qualifiers = "h1500dp")
public class WhiteboardTest extends AppTestCase {

    @Test
    public void showsPostsEachFollowedByItsComments() {
        MainActivity main = openWhiteboard();
        RecyclerView list = main.findViewById(R.id.recyclerView_whiteboard);
        // View type 0 is a post and 1 is a comment; the seed order post, post, comment, comment,
        // post, comment, post gives this array.
        int[] types = {0, 0, 1, 1, 0, 1, 0};
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], list.getAdapter().getItemViewType(i));
        }
        assertEquals("Carlos Ruiz", text(row(main, 1), R.id.name_person_whiteboard));
        assertEquals("2026-07-30 09:15", text(row(main, 1), R.id.date_posting_whiteboard));
        TextView posted = row(main, 1).findViewById(R.id.posted_whiteboard);
        // The URL inside the post text becomes a link span, while the text keeps the secondary
        // colour.
        assertEquals("Flu shots & vaccines this week, see https://www.cdc.gov/flu", posted.getText().toString());
        assertEquals("https://www.cdc.gov/flu", posted.getUrls()[0].getURL());
        assertEquals(main.getColor(R.color.textColorSecondary), posted.getCurrentTextColor());
        // Row 0's post has a link resource, so its whole text takes the link colour instead.
        assertEquals(main.getColor(R.color.linkButton),
                ((TextView) row(main, 0).findViewById(R.id.posted_whiteboard)).getCurrentTextColor());
        assertEquals("I will be there.", text(row(main, 2), R.id.posted_whiteboard));
        // The commenter's picture is held as a full URL under images/users on the server.
        assertEquals("https://localhost:8443/images/users/marta.png",
                ((WhiteboardAdapter) list.getAdapter()).getVisiblePosts().get(3).getImagen());

        // Someone posts; the broadcast reloads the page.
        posts().add(JsonParser.parseString("{\"id_muro\": 5, \"id_usuario\": 9, \"nombre\": \"Marta Gil\","
                + " \"imagen\": \"marta.png\", \"fecha\": \"2026-08-01 07:00\", \"posted\": \"Staff meeting at noon.\","
                + " \"recur\": \"\", \"likes\": [], \"comentarios\": []}"));
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("reloadWhiteboard"));
        // The new post has no comments and follows the seven seed rows, so it lands at position 7.
        waitFor(() -> row(main, 7) != null && "Staff meeting at noon.".equals(text(row(main, 7), R.id.posted_whiteboard)));
    }

    @Test
    public void likeShowsTheActiveLikeAndOneMore() {
        MainActivity main = openWhiteboard();
        // The signed-in user, Ana, already likes Marta's post at row 6, so its like button is off.
        assertFalse(row(main, 6).findViewById(R.id.like_whiteboard).isEnabled());
        View like = row(main, 1).findViewById(R.id.like_whiteboard);
        assertTrue(like.isEnabled());
        // Carlos's post has only Marta's like, so one more makes 2.
        like.performClick();

        // MainActivity recreates its pages, and the page loads again.
        waitFor(() -> row(main, 1) != null && "2".equals(text(row(main, 1), R.id.show_likes_whiteboard)));
        like = row(main, 1).findViewById(R.id.like_whiteboard);
        assertFalse(like.isEnabled());
        // After liking, the button turns off and shows the active-like drawable.
        assertEquals(R.drawable.ic_like_active, shadowOf(like.getBackground()).getCreatedFromResId());
    }

    @Test
    public void likeCountListsWhoLikedThePost() {
        MainActivity main = openWhiteboard();
        // Ana's post has no likes, so tapping its count starts nothing.
        row(main, 4).findViewById(R.id.show_likes_whiteboard).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());

        row(main, 6).findViewById(R.id.show_likes_whiteboard).performClick();
        VisualizeActivity likes = Robolectric.buildActivity(VisualizeActivity.class, nextStarted(main)).setup().get();
        RecyclerView list = likes.findViewById(R.id.recyclerView_likes);
        // Ana and Carlos liked the document post, one row each.
        assertEquals(2, list.getChildCount());
        assertEquals("Ana Lopez", text(list.getChildAt(0), R.id.name_person_like));
        assertEquals("Carlos Ruiz", text(list.getChildAt(1), R.id.name_person_like));
    }

    @Test
    public void reusedRowOfAPostWithoutLikesOrResourceOpensNothing() {
        MainActivity main = openWhiteboard();
        RecyclerView list = main.findViewById(R.id.recyclerView_whiteboard);
        // The row of Marta's liked post with a document shows Ana's post next, as on a scroll.
        RecyclerView.ViewHolder reused = list.findViewHolderForAdapterPosition(6);
        // Rebinding to position 4 must drop the likes and resource click handlers set for position
        // 6; without a resource, the post text is left with no click listener.
        list.getAdapter().bindViewHolder(reused, 4);
        reused.itemView.findViewById(R.id.show_likes_whiteboard).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(reused.itemView.findViewById(R.id.posted_whiteboard).hasOnClickListeners());
    }

    @Test
    public void commentIsSentAndShowsUnderItsPost() {
        MainActivity main = openWhiteboard();
        row(main, 4).findViewById(R.id.comment_whiteboard).performClick();
        VisualizeActivity comment = Robolectric.buildActivity(VisualizeActivity.class, nextStarted(main)).setup().get();

        // An empty comment is not sent.
        comment.findViewById(R.id.send_comment_visualize).performClick();
        waitFor(() -> true);
        assertFalse(comment.isFinishing());
        assertEquals(1, post(2).getAsJsonArray("comentarios").size());

        ((EditText) comment.findViewById(R.id.comment_visualize)).setText("See you on Monday.");
        comment.findViewById(R.id.send_comment_visualize).performClick();
        waitFor(comment::isFinishing);
        // Ana's post at 4 with Carlos's comment at 5 puts the new comment at 6, which pushes
        // Marta's post to 7.
        waitFor(() -> row(main, 6) != null && "See you on Monday.".equals(text(row(main, 6), R.id.posted_whiteboard)));
        assertEquals("Ana Lopez", text(row(main, 6), R.id.name_person_whiteboard));
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.recyclerView_whiteboard)).getAdapter().getItemViewType(6));
    }

    @Test
    public void resourceOpensItsLinkOrTheProtectedDocument() throws Exception {
        MainActivity main = openWhiteboard();
        row(main, 0).findViewById(R.id.posted_whiteboard).performClick();
        Intent link = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // A link resource opens as a plain view intent on its URL.
        assertEquals("https://www.example.org/guidelines", link.getDataString());

        row(main, 6).findViewById(R.id.posted_whiteboard).performClick();
        Intent document = nextStarted(main);
        // A document goes to the viewer with visualize 3, its protected URL on the north practice,
        // and the session's cookies.
        assertEquals(3, document.getIntExtra("visualize", -1));
        String url = document.getStringExtra("url");
        assertEquals("https://localhost:8443/north/handler/protected.php", url);
        assertFalse(document.getExtras().getParcelableArrayList("cookies").isEmpty());

        // The stand-in serves the document to this session only.
        Request request = new Request.Builder().url(url).build();
        try (Response response = SessionManager.getInstance().newCall(request).execute()) {
            assertTrue(response.body().string().contains("August schedule"));
        }
        // A client without the session's cookies gets 403 for the same URL.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertEquals(403, response.code());
        }
    }

    @Test
    public void deleteOwnCommentRemovesOnlyIt() {
        MainActivity main = openWhiteboard();
        delete(main, 2);
        // Removing Ana's comment at row 2 takes one row, so 7 becomes 6 and Marta's comment moves
        // up to row 2.
        waitFor(() -> count(main) == 6);
        assertEquals("Me too.", text(row(main, 2), R.id.posted_whiteboard));
        // On the server, post 3 is left with one comment.
        assertEquals(1, post(3).getAsJsonArray("comentarios").size());
    }

    @Test
    public void deleteOwnPostTakesItsComments() {
        MainActivity main = openWhiteboard();
        delete(main, 4);
        // Ana's post and its one comment go together, so 7 rows become 5 and Marta's document post
        // moves up to row 4.
        waitFor(() -> count(main) == 5);
        assertEquals("The August schedule is attached.", text(row(main, 4), R.id.posted_whiteboard));
        assertEquals(3, posts().size());
    }

    @Test
    public void deleteOthersPostShowsThePermissionsAlert() {
        MainActivity main = openWhiteboard();
        AlertDialog menu = delete(main, 1);
        // The alert is a second dialog, so the test waits until the latest dialog is no longer the
        // menu.
        waitFor(() -> latestDialog() != menu);
        assertEquals(main.getString(R.string.error_permissions),
                shadowOf((AlertDialog) latestDialog()).getMessage().toString());
        // The delete is refused, so all 7 rows and 4 posts remain.
        assertEquals(7, count(main));
        assertEquals(4, posts().size());
    }

    private static MainActivity openWhiteboard() {
        MainActivity main = signIn();
        // Row 6 is the last seed row, so the whole list has loaded and been laid out.
        waitFor(() -> row(main, 6) != null);
        return main;
    }

    /** Long-press on the row, then Delete in its context menu. */
    private static AlertDialog delete(MainActivity main, int position) {
        // performLongClick returns true only when the long-press was handled, here by opening a
        // dialog menu whose first item is taken as Delete.
        assertTrue(row(main, position).performLongClick());
        AlertDialog menu = (AlertDialog) latestDialog();
        shadowOf(menu).clickOnItem(0);
        return menu;
    }

    private static int count(MainActivity main) {
        return ((RecyclerView) main.findViewById(R.id.recyclerView_whiteboard)).getAdapter().getItemCount();
    }

    /** The row's view, once the page's list has laid it out. */
    private static View row(MainActivity main, int position) {
        RecyclerView list = main.findViewById(R.id.recyclerView_whiteboard);
        // Returns null for a page not yet shown or a row not yet laid out, so it can sit inside
        // waiting conditions.
        RecyclerView.ViewHolder holder = list == null ? null : list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static JsonArray posts() {
        // The whiteboard posts sit under practiceServers, north, muro in the stub data.
        return StubServer.data().getAsJsonObject("practiceServers").getAsJsonObject("north").getAsJsonArray("muro");
    }

    private static com.google.gson.JsonObject post(int id) {
        // Looks a post up by id_muro, not by position; an absent id fails the test with an
        // AssertionError that names it.
        for (int i = 0; i < posts().size(); i++) {
            if (posts().get(i).getAsJsonObject().get("id_muro").getAsInt() == id) {
                return posts().get(i).getAsJsonObject();
            }
        }
        throw new AssertionError("no post " + id);
    }
}
