/*
 * Fetches the user's chat rooms and shows them in a list, then keeps that list current. Each load
 * posts a form to the text server's text.php, turns the JSON reply into RoomsChat items on the
 * network thread, and hands them to the adapter on the main thread. Three things start a load:
 * onResume, becoming the visible pager page while resumed, and the local "reloadChats" broadcast.
 * The receiver for that broadcast lives from onCreateView to onDestroyView. Every load needs the
 * text token, and failures raise a dialog only while this page is the one on screen.
 */
package com.drasabex.mdtext.chats;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.drasabex.mdtext.MDTextApplication;
import com.drasabex.mdtext.R;
import com.drasabex.mdtext.auth.SessionManager;
import com.drasabex.mdtext.managers.TextActivity;
import com.drasabex.mdtext.managers.VisualizeActivity;
import com.drasabex.mdtext.models.chat.RoomsChat;
import com.drasabex.mdtext.utils.AppConstants;
import com.drasabex.mdtext.utils.Utilities;
import com.drasabex.mdtext.views.adapters.ChatsAdapter;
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
 * The Chats page: the user's rooms from text.php (accion salas). It loads them again on the local
 * broadcast "reloadChats", and each time it comes back on screen. Its menu opens Add contact and
 * the mailing lists.
 */
public class ChatsFragment extends Fragment {
    /**
     * Set in onCreateView. Every path into loadChats runs only after that, because the receiver is
     * registered there and the other paths need the fragment to be resumed.
     */
    private SessionManager session;
    /**
     * Starts empty and fills only when a load succeeds and its list is handed to setChats.
     */
    private ChatsAdapter adapter;

    private final BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadChats();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chats, container, false);
        session = SessionManager.getInstance();
        adapter = new ChatsAdapter(new ArrayList<>(), getActivity());
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView_chats);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        // Tied to the view's lifetime and matched by the unregister in onDestroyView. Local
        // broadcasts reach the receiver on the main thread, so loadChats starts there.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(reloadReceiver, new IntentFilter("reloadChats"));
        // Without this the host never calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Unregistered before the view goes, so a late broadcast cannot start a load for a page
        // with no view.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(reloadReceiver);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadChats();
    }

    /**
     * The isResumed check also keeps a load from starting before onCreateView has set session.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Swiping back to this page: onResume is not called then.
        if (isVisibleToUser && isResumed()) {
            loadChats();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_chats, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.chats_add_contact) {
            Intent intent = new Intent(getActivity(), VisualizeActivity.class);
            // Both menu actions pass "visualize" 2, each to a different activity that reads it.
            intent.putExtra("visualize", 2);
            intent.putExtra("title", getString(R.string.add_contact));
            startActivity(intent);
            return true;
        }
        if (item.getItemId() == R.id.chats_mailing_lists) {
            Intent intent = new Intent(getActivity(), TextActivity.class);
            intent.putExtra("visualize", 2);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadChats() {
        // With no text server token there is no session to ask with, so the user is sent to sign
        // in and nothing is posted.
        if (session.getTokenText() == null) {
            Utilities.goToLogin(getActivity());
            return;
        }
        // The same four fields as the profile's tone request, differing only in "accion".
        FormBody formBody = new FormBody.Builder()
                .add("uuid", MDTextApplication.getInstance().getUuid())
                .add("token", session.getTokenText())
                .add("accion", "salas")
                .add("key", AppConstants.getKeyApp())
                .build();
        // The URL is built from the fixed text server domain, not the practice domain held by the
        // session.
        Request request = new Request.Builder()
                .url(AppConstants.getHttpsPrefix() + AppConstants.getDomainText()
                        + AppConstants.getPathHandlerText() + "text.php")
                .post(formBody)
                .build();
        session.newCall(request).enqueue(new Callback() {
            // Built when enqueue runs, on the main looper. OkHttp calls back on its own thread,
            // and the adapter and dialogs must be touched on the main thread.
            Handler handler = new Handler(getActivity().getMainLooper());

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // Code 0 makes showError give the no-connection message.
                handler.post(() -> showError(0));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int status = response.code();
                if (status == 200) {
                    // The body is read and parsed here, off the main thread, so the posted task
                    // only swaps in the finished list.
                    ArrayList<RoomsChat> chats = new Gson().fromJson(response.body().string(),
                            new TypeToken<ArrayList<RoomsChat>>() {}.getType());
                    handler.post(() -> adapter.setChats(chats));
                } else {
                    // For example, a 401 leads showError to offer the way back to login, and a 500
                    // is named in the message.
                    handler.post(() -> showError(status));
                }
            }
        });
    }

    /**
     * Only while the page is on screen, so a page swiped away raises no dialog.
     */
    private void showError(int status) {
        // isAdded guards the getActivity call once the fragment has been detached before the reply
        // arrives.
        if (isAdded() && getUserVisibleHint()) {
            session.showError(getActivity(), status);
        }
    }
}
