/*
 * Shows a single detail screen under its toolbar and, for two of its four cases, talks to a
 * server. onCreate reads the extras once and passes each view its data: a likes list that arrived
 * with the intent, a post id for the comment form, nothing for contacts, and a url with optional
 * cookies for the page. The comment form and the contacts list each post a form through the
 * SessionManager's client. Comments use the whiteboard token and practice domain, contacts use the
 * text token and text domain. Both return to the main thread through a Handler before changing the
 * UI.
 */
package com.drasabex.mdtext.managers;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.drasabex.mdtext.MDTextApplication;
import com.drasabex.mdtext.R;
import com.drasabex.mdtext.auth.SessionManager;
import com.drasabex.mdtext.models.chat.Contact;
import com.drasabex.mdtext.models.whiteboard.LikePost;
import com.drasabex.mdtext.utils.AppConstants;
import com.drasabex.mdtext.utils.Utilities;
import com.drasabex.mdtext.views.adapters.ContactAdapter;
import com.drasabex.mdtext.views.adapters.LikeAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Shows one thing, chosen by the extra "visualize", under a toolbar titled from "title":
 * 0 the people who liked a post; 1 a comment for a post; 2 the contacts to open a room with;
 * 3 a web page ("url") with the session's cookies ("cookies", else the session's own).
 */
public class VisualizeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visualize);
        Bundle extras = getIntent().getExtras();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_visualize);
        // The title is set on the Toolbar itself, which setSupportActionBar then adopts.
        toolbar.setTitle(extras.getString("title"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ViewGroup content = (ViewGroup) findViewById(R.id.content_visualize);
        // A missing "visualize" reads as 0 and selects the likes view.
        switch (extras.getInt("visualize")) {
            case 0:
                // The likes arrive as a parcelable list written by LikePost.writeToParcel, so no
                // request is needed.
                showLikes(content, extras.<LikePost>getParcelableArrayList("likes"));
                break;
            case 1:
                showCommentForm(content, extras.getInt("id_muro"));
                break;
            case 2:
                showContacts(content);
                break;
            case 3:
                // An absent "cookies" extra comes back from getParcelableArrayList as null, which
                // showPage handles.
                showPage(content, extras.getString("url"), extras.<Bundle>getParcelableArrayList("cookies"));
                break;
            default:
                break;
        }
    }

    /**
     * The people who liked a post, in a LikeAdapter list.
     */
    private void showLikes(ViewGroup content, ArrayList<LikePost> likes) {
        // With attachToRoot true, inflate returns content itself, so the lookup below searches the
        // whole content area for the list.
        View view = getLayoutInflater().inflate(R.layout.visualize_likes, content, true);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView_likes);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new LikeAdapter(likes, this));
    }

    /**
     * The comment is sent to whiteboard.php (comentar) for the post; on 200 the whiteboard is told
     * to reload and the screen closes. An empty comment is not sent.
     */
    private void showCommentForm(ViewGroup content, final int idMuro) {
        // As in showLikes, view is content, so the field and the button are found under it.
        View view = getLayoutInflater().inflate(R.layout.visualize_comment, content, true);
        final EditText commentField = (EditText) view.findViewById(R.id.comment_visualize);
        view.findViewById(R.id.send_comment_visualize).setOnClickListener((View v) -> {
            // Trimming makes a comment of only spaces count as empty. Each tap with text sends its
            // own request.
            String comment = commentField.getText().toString().trim();
            if (!comment.isEmpty()) {
                sendComment(idMuro, comment);
            }
        });
    }

    private void sendComment(int idMuro, String comment) {
        final SessionManager session = SessionManager.getInstance();
        // Comments are checked against the whiteboard token from getToken, not the text token.
        // Without it, Utilities.goToLogin takes over and nothing is sent.
        if (session.getToken() == null) {
            Utilities.goToLogin(this);
            return;
        }
        // id carries the post (id_muro) the comment belongs to.
        FormBody formBody = new FormBody.Builder()
                .add("id", String.valueOf(idMuro))
                .add("comentario", comment)
                .add("uuid", MDTextApplication.getInstance().getUuid())
                .add("token", session.getToken())
                .add("accion", "comentar")
                .add("key", AppConstants.getKeyApp())
                .build();
        // The host is the session's practice domain with the whiteboard path, unlike the fixed
        // text domain used for contacts.
        Request request = new Request.Builder()
                .url(AppConstants.getHttpsPrefix() + session.getDomain() + AppConstants.getPathHandler() + "whiteboard.php")
                .post(formBody)
                .build();
        session.newCall(request).enqueue(new Callback() {
            Handler handler = new Handler(getMainLooper());

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                handler.post(() -> session.showError(VisualizeActivity.this, 0));
            }

            @Override
            public void onResponse(Call call, Response response) {
                final int status = response.code();
                // Only the status is used, so the body is closed unread to release the connection.
                response.close();
                handler.post(() -> {
                    if (status == 200) {
                        // The local broadcast reaches receivers in this app registered for
                        // "reloadWhiteboard"; finish then closes the form.
                        LocalBroadcastManager.getInstance(VisualizeActivity.this)
                                .sendBroadcast(new Intent("reloadWhiteboard"));
                        finish();
                    } else {
                        session.showError(VisualizeActivity.this, status);
                    }
                });
            }
        });
    }

    /**
     * The contacts from text.php (accion contactos), under their practices' rows; tapping one
     * opens a room with it and closes this screen.
     */
    private void showContacts(ViewGroup content) {
        // The list is inflated unattached and added by hand so content gives it layout params. The
        // adapter starts empty until the contacts arrive.
        RecyclerView recyclerView = (RecyclerView) LayoutInflater.from(this)
                .inflate(R.layout.content_contacts, content, false);
        content.addView(recyclerView);
        ContactAdapter adapter = new ContactAdapter(new ArrayList<>(), this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        SessionManager session = SessionManager.getInstance();
        // Contacts come from the text server, so the text token is the one checked.
        if (session.getTokenText() == null) {
            Utilities.goToLogin(this);
            return;
        }
        FormBody formBody = new FormBody.Builder()
                .add("uuid", MDTextApplication.getInstance().getUuid())
                .add("token", session.getTokenText())
                .add("accion", "contactos")
                .add("key", AppConstants.getKeyApp())
                .build();
        Request request = new Request.Builder()
                .url(AppConstants.getHttpsPrefix() + AppConstants.getDomainText()
                        + AppConstants.getPathHandlerText() + "text.php")
                .post(formBody)
                .build();
        session.newCall(request).enqueue(new Callback() {
            Handler handler = new Handler(getMainLooper());

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                handler.post(() -> session.showError(VisualizeActivity.this, 0));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int status = response.code();
                if (status == 200) {
                    ArrayList<Contact> contacts = new Gson().fromJson(response.body().string(),
                            new TypeToken<ArrayList<Contact>>() {}.getType());
                    // The parsed list goes to the adapter whole, on the main thread.
                    handler.post(() -> adapter.setContacts(contacts));
                } else {
                    handler.post(() -> session.showError(VisualizeActivity.this, status));
                }
            }
        });
    }

    private void showPage(ViewGroup content, String url, ArrayList<Bundle> cookies) {
        // Without passed cookies, the session's stored cookies are used instead.
        if (cookies == null) {
            cookies = SessionManager.getInstance().getCookies();
        }
        // Each Bundle holds one cookie string under "cookie". All of them are set for the url
        // before loading, so the first request already carries them.
        for (Bundle cookie : cookies) {
            CookieManager.getInstance().setCookie(url, cookie.getString("cookie"));
        }
        WebView webView = new WebView(this);
        // With a WebViewClient set, links the page follows load in this WebView instead of being
        // handed to another app.
        webView.setWebViewClient(new WebViewClient());
        // MATCH_PARENT in both directions makes the page fill the content area.
        content.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // finishAfterTransition lets a return transition run before closing; returning true
            // consumes the click.
            finishAfterTransition();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch, key or trackball event here is reported to MainActivity.touchSession.
        MainActivity.touchSession(this);
    }
}
