/*
 * Shows one mailing list's messages. onCreateView fills the hosting activity's toolbar from the
 * arguments, attaches an empty adapter and starts loadMessages. loadMessages posts the text token
 * and list id to text.php and hands the parsed JSON array to the adapter. The HTTP answer arrives
 * on an OkHttp thread, so each UI step is posted back through a Handler on the main looper. The
 * receiver registered in onCreateView and removed in onDestroyView lets other screens start the
 * same reload while the view exists.
 */
package com.drasabex.mdtext.screens;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasabex.mdtext.MDTextApplication;
import com.drasabex.mdtext.R;
import com.drasabex.mdtext.auth.SessionManager;
import com.drasabex.mdtext.models.chat.MessageMailingList;
import com.drasabex.mdtext.utils.AppConstants;
import com.drasabex.mdtext.utils.Utilities;
import com.drasabex.mdtext.views.adapters.MessageMailingListAdapter;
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
 * One mailing list's messages from text.php (accion mensajesListas) in a
 * MessageMailingListAdapter, with the list's picture, title and subtitle in the toolbar. It loads
 * them again on the local broadcast "reloadMailingList".
 */
public class MailingListFragment extends Fragment {
    /**
     * Created empty in onCreateView and filled only through setMessages on the main thread; the
     * receiver is registered after it exists, so no reload can reach a missing adapter.
     */
    private MessageMailingListAdapter adapter;
    /**
     * Read from the id_list argument in onCreateView before the first load; each request sends it
     * as id_lista.
     */
    private int listId;

    /**
     * Each "reloadMailingList" broadcast makes a full new request rather than patching the shown
     * rows.
     */
    private final BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadMessages();
        }
    };

    /**
     * @param args id_list, and the toolbar's titulo, subtitulo and imagen
     */
    public static MailingListFragment newInstance(Bundle args) {
        MailingListFragment fragment = new MailingListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        Bundle args = getArguments();
        listId = args.getInt("id_list");
        // The picture, title and subtitle views belong to the activity's layout, not this
        // fragment's, so they are looked up through the activity and must already exist when this
        // view is made.
        ImageLoader.getInstance().displayImage(args.getString("imagen"),
                (ImageView) activity.findViewById(R.id.picture_text));
        ((TextView) activity.findViewById(R.id.title_text)).setText(args.getString("titulo"));
        ((TextView) activity.findViewById(R.id.subtitle_text)).setText(args.getString("subtitulo"));

        View view = inflater.inflate(R.layout.fragment_mailing_list, container, false);
        adapter = new MessageMailingListAdapter(new ArrayList<>(), activity, listId);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView_mailing_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        // Paired with the unregister in onDestroyView; a later onCreateView for the same fragment
        // registers it again.
        LocalBroadcastManager.getInstance(activity)
                .registerReceiver(reloadReceiver, new IntentFilter("reloadMailingList"));
        loadMessages();
        return view;
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(reloadReceiver);
        super.onDestroyView();
    }

    private void loadMessages() {
        Activity activity = getActivity();
        SessionManager session = SessionManager.getInstance();
        // Without a text token there is nothing to send, so the user goes to the login screen and
        // no request is made.
        if (session.getTokenText() == null) {
            Utilities.goToLogin(activity);
            return;
        }
        // The server reads the install's uuid, the text token, the accion selecting the
        // list-messages query, the list id and the app key.
        FormBody formBody = new FormBody.Builder()
                .add("uuid", MDTextApplication.getInstance().getUuid())
                .add("token", session.getTokenText())
                .add("accion", "mensajesListas")
                .add("id_lista", String.valueOf(listId))
                .add("key", AppConstants.getKeyApp())
                .build();
        // The host is AppConstants' text domain and text handler path, not the session's practice
        // domain that WhiteboardFragment uses.
        Request request = new Request.Builder()
                .url(AppConstants.getHttpsPrefix() + AppConstants.getDomainText()
                        + AppConstants.getPathHandlerText() + "text.php")
                .post(formBody)
                .build();
        session.newCall(request).enqueue(new Callback() {
            // Built when the callback object is created, but bound to the activity's main looper,
            // so work posted through it touches views on the UI thread.
            Handler handler = new Handler(activity.getMainLooper());

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // A failure with no HTTP answer reaches showError as status 0, a value that no
                // real HTTP code has.
                handler.post(() -> session.showError(activity, 0));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int status = response.code();
                if (status == 200) {
                    // The body must be a JSON array of messages; it is read and parsed here on the
                    // network thread, and only the finished list crosses to the main thread.
                    ArrayList<MessageMailingList> messages = new Gson().fromJson(response.body().string(),
                            new TypeToken<ArrayList<MessageMailingList>>() {}.getType());
                    handler.post(() -> adapter.setMessages(messages));
                } else {
                    // Any other code, such as 401 or 500, goes to showError unchanged, and the
                    // list keeps the rows it already had.
                    handler.post(() -> session.showError(activity, status));
                }
            }
        });
    }
}
