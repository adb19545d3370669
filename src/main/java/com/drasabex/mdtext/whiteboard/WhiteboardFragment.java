/*
 * Shows the whiteboard's posts in a WhiteboardAdapter. onCreateView builds the list with an empty
 * adapter, then onViewCreated registers the reload receiver and makes the first load.
 * loadWhiteboard posts the practice token to whiteboard.php on the session's domain and replaces
 * the adapter's posts with the parsed answer. The HTTP answer comes on an OkHttp thread, so
 * results and errors are posted to the main looper.
 */
package com.drasabex.mdtext.whiteboard;

import android.app.Activity;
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
import android.view.View;
import android.view.ViewGroup;

import com.drasabex.mdtext.MDTextApplication;
import com.drasabex.mdtext.R;
import com.drasabex.mdtext.auth.SessionManager;
import com.drasabex.mdtext.models.whiteboard.Post;
import com.drasabex.mdtext.utils.AppConstants;
import com.drasabex.mdtext.utils.Utilities;
import com.drasabex.mdtext.views.adapters.WhiteboardAdapter;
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
 * The whiteboard page of MainActivity: the practice's posts, each followed by its comments, from
 * whiteboard.php. It loads whenever its view is made (also when MainActivity recreates the pages)
 * and on the local broadcast "reloadWhiteboard".
 */
public class WhiteboardFragment extends Fragment {
    /**
     * Set in onCreateView, which runs before onViewCreated, so loadWhiteboard always finds it.
     */
    private SessionManager session;
    private WhiteboardAdapter adapter;

    /**
     * Each "reloadWhiteboard" broadcast makes a full new request; it is registered only while the
     * view exists.
     */
    private final BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadWhiteboard();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_whiteboard, container, false);

        session = SessionManager.getInstance();
        // Starts empty; replacePosts fills it on the main thread once the answer arrives.
        adapter = new WhiteboardAdapter(new ArrayList<Post>(), getActivity());

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView_whiteboard);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered once the view and adapter exist, and paired with the unregister in
        // onDestroyView.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(reloadReceiver, new IntentFilter("reloadWhiteboard"));
        loadWhiteboard();
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(reloadReceiver);
        super.onDestroyView();
    }

    private void loadWhiteboard() {
        final Activity activity = getActivity();
        // Uses the practice token from getToken, not the text token that the mailing list screen
        // sends; without it the user goes to login and no request is made.
        if (session.getToken() == null) {
            Utilities.goToLogin(activity);
            return;
        }
        FormBody formBody = new FormBody.Builder()
                .add("uuid", MDTextApplication.getInstance().getUuid())
                .add("token", session.getToken())
                .add("accion", "traer")
                .add("key", AppConstants.getKeyApp())
                .build();
        // The host is the signed-in practice's domain kept by the session, followed by the
        // practice handler path.
        Request request = new Request.Builder()
                .url(AppConstants.getHttpsPrefix() + session.getDomain() + AppConstants.getPathHandler() + "whiteboard.php")
                .post(formBody)
                .build();

        session.newCall(request).enqueue(new Callback() {
            // Bound to the main looper, so adapter and dialog work happens on the UI thread.
            Handler handler = new Handler(activity.getMainLooper());

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // With no HTTP answer, showError gets status 0.
                handler.post(() -> session.showError(activity, 0));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final int status = response.code();
                if (status == 200) {
                    // Parsed off the main thread; the answer must be a JSON array of posts.
                    final ArrayList<Post> posts = new Gson().fromJson(response.body().string(),
                            new TypeToken<ArrayList<Post>>() {}.getType());
                    handler.post(() -> adapter.replacePosts(posts));
                } else {
                    // Other codes go to showError as they are, and the posts already shown stay.
                    handler.post(() -> session.showError(activity, status));
                }
            }
        });
    }
}
