/*
 * Opens a texting screen and fills its container from the text server. onCreate sets the toolbar
 * as the action bar, then branches on the extra. The room path inflates a message list, posts
 * text.php mensajes for the room and hands the parsed messages to the adapter. The mailing-lists
 * path adds MailingListsFragment once, and that fragment posts text.php listas each time its view
 * is made. Both requests go through the SessionManager's client, and their results and errors
 * return to the main thread through a Handler before they touch any view.
 */
package com.drasabex.mdtext.managers;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasabex.mdtext.MDTextApplication;
import com.drasabex.mdtext.R;
import com.drasabex.mdtext.auth.SessionManager;
import com.drasabex.mdtext.models.chat.MailingList;
import com.drasabex.mdtext.models.chat.Message;
import com.drasabex.mdtext.utils.AppConstants;
import com.drasabex.mdtext.utils.Utilities;
import com.drasabex.mdtext.views.adapters.MailingListAdapter;
import com.drasabex.mdtext.views.adapters.MessageAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Texting, chosen by the extra "visualize", in fragment_container_text under a toolbar:
 * 1 the room "id_room" with its messages, the toolbar from "picture", "title" and "subtitle";
 * 2 the mailing lists, which a list or its editor replaces in the container (Back returns).
 */
public class TextActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_text));
        // Up is handled in onOptionsItemSelected. The built-in title is hidden because title_text,
        // subtitle_text and picture_text on the toolbar carry the header.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        Bundle extras = getIntent().getExtras();
        // An absent "visualize" reads as 0 and, like any value other than 1 and 2, leaves the
        // container empty.
        switch (extras.getInt("visualize")) {
            case 1:
                showRoom(extras);
                break;
            case 2:
                // The saved state is passed on so that a recreated activity does not add a second
                // fragment.
                showMailingLists(savedInstanceState);
                break;
            default:
                break;
        }
    }

    private void showRoom(Bundle extras) {
        ImageLoader.getInstance().displayImage(extras.getString("picture"),
                (ImageView) findViewById(R.id.picture_text));
        ((TextView) findViewById(R.id.title_text)).setText(extras.getString("title"));
        ((TextView) findViewById(R.id.subtitle_text)).setText(extras.getString("subtitle"));

        int room = extras.getInt("id_room");
        ViewGroup container = (ViewGroup) findViewById(R.id.fragment_container_text);
        // The list is inflated without attaching so the container supplies its layout params, then
        // added by hand. The adapter starts empty and is filled when the response arrives.
        RecyclerView recyclerView = (RecyclerView) LayoutInflater.from(this)
                .inflate(R.layout.content_room, container, false);
        container.addView(recyclerView);
        MessageAdapter adapter = new MessageAdapter(new ArrayList<>(), this, room);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        SessionManager session = SessionManager.getInstance();
        // Without a text token no request is made: Utilities.goToLogin takes over and the list
        // stays empty.
        if (session.getTokenText() == null) {
            Utilities.goToLogin(this);
            return;
        }
        // accion mensajes with id_sala asks for this room's messages, sent as a POST form body.
        FormBody formBody = new FormBody.Builder()
                .add("uuid", MDTextApplication.getInstance().getUuid())
                .add("token", session.getTokenText())
                .add("accion", "mensajes")
                .add("id_sala", String.valueOf(room))
                .add("key", AppConstants.getKeyApp())
                .build();
        Request request = new Request.Builder()
                .url(AppConstants.getHttpsPrefix() + AppConstants.getDomainText()
                        + AppConstants.getPathHandlerText() + "text.php")
                .post(formBody)
                .build();
        // OkHttp runs these callbacks on a background thread, so each result is posted through a
        // Handler on the main looper before it reaches the adapter or an error dialog.
        session.newCall(request).enqueue(new Callback() {
            Handler handler = new Handler(getMainLooper());

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // 0 is passed as the status because a failed call has no HTTP code.
                handler.post(() -> session.showError(TextActivity.this, 0));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int status = response.code();
                if (status == 200) {
                    // The TypeToken keeps the element type that erasure would lose, so Gson builds
                    // Message objects rather than maps. string() reads the whole body and closes
                    // it.
                    ArrayList<Message> messages = new Gson().fromJson(response.body().string(),
                            new TypeToken<ArrayList<Message>>() {}.getType());
                    handler.post(() -> adapter.setMessages(messages));
                } else {
                    // Any code other than 200 goes to session.showError with that code, and the
                    // list stays as it was.
                    handler.post(() -> session.showError(TextActivity.this, status));
                }
            }
        });
    }

    private void showMailingLists(Bundle savedInstanceState) {
        // This runs only on a first start. After recreation the FragmentManager restores the
        // fragment already in the container, so adding it again would stack a second one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.fragment_container_text, new MailingListsFragment())
                    .commit();
        }
    }

    /**
     * The user's mailing lists from text.php (accion listas) in a MailingListAdapter, under the
     * title "Mailing lists". They load each time the view is made, so Back from a list or its
     * editor shows them as they are then.
     */
    public static class MailingListsFragment extends android.app.Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The fragment rewrites the activity's header, which a room would otherwise fill, to
            // the mailing-lists title with no subtitle.
            Activity activity = getActivity();
            ((TextView) activity.findViewById(R.id.title_text)).setText(R.string.mailing_lists);
            ((TextView) activity.findViewById(R.id.subtitle_text)).setText("");
            // A null image uri loads no picture into picture_text.
            ImageLoader.getInstance().displayImage(null, (ImageView) activity.findViewById(R.id.picture_text));
            RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_mailing_lists, container, false);
            MailingListAdapter adapter = new MailingListAdapter(new ArrayList<>(), activity);
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
            recyclerView.setAdapter(adapter);

            SessionManager session = SessionManager.getInstance();
            if (session.getTokenText() == null) {
                Utilities.goToLogin(activity);
                // The empty list is still returned because onCreateView must hand back a view.
                return recyclerView;
            }
            // accion listas sends no list or room id; the form carries only the uuid, the token
            // and the key.
            FormBody formBody = new FormBody.Builder()
                    .add("uuid", MDTextApplication.getInstance().getUuid())
                    .add("token", session.getTokenText())
                    .add("accion", "listas")
                    .add("key", AppConstants.getKeyApp())
                    .build();
            Request request = new Request.Builder()
                    .url(AppConstants.getHttpsPrefix() + AppConstants.getDomainText()
                            + AppConstants.getPathHandlerText() + "text.php")
                    .post(formBody)
                    .build();
            session.newCall(request).enqueue(new Callback() {
                // The activity captured above supplies both the main looper and the context for
                // error dialogs.
                Handler handler = new Handler(activity.getMainLooper());

                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    handler.post(() -> session.showError(activity, 0));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    int status = response.code();
                    if (status == 200) {
                        ArrayList<MailingList> lists = new Gson().fromJson(response.body().string(),
                                new TypeToken<ArrayList<MailingList>>() {}.getType());
                        // The adapter receives the parsed lists on the main thread.
                        handler.post(() -> adapter.setSourceLists(lists));
                    } else {
                        handler.post(() -> session.showError(activity, status));
                    }
                }
            });
            return recyclerView;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // finishAfterTransition lets a return transition run before the activity closes;
            // returning true consumes the click.
            finishAfterTransition();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch, key or trackball event on this screen is reported to
        // MainActivity.touchSession.
        MainActivity.touchSession(this);
    }
}
