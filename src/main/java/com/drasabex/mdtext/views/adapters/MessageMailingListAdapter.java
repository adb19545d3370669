/*
 * Binds a mailing list's messages to RecyclerView rows and handles the two server actions a row
 * offers: deleting the message and opening its attachment. Both actions check the session token
 * first. They then POST a form to text.php carrying the list id, message id, device uuid, token,
 * an accion value and the app key. The result goes back to the main thread through a Handler,
 * either to update the UI or to show an error. The adapter keeps its own copy of the messages, and
 * setMessages, removeItem and insertItem each change it together with the matching notify call.
 */
package com.drasabex.mdtext.views.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasabex.mdtext.MDTextApplication;
import com.drasabex.mdtext.R;
import com.drasabex.mdtext.auth.RsaCipher;
import com.drasabex.mdtext.auth.SessionManager;
import com.drasabex.mdtext.managers.VisualizeActivity;
import com.drasabex.mdtext.models.chat.MessageMailingList;
import com.drasabex.mdtext.models.chat.Read;
import com.drasabex.mdtext.utils.AppConstants;
import com.drasabex.mdtext.utils.Utilities;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageMailingListAdapter extends RecyclerView.Adapter<MessageMailingListAdapter.MessageViewHolder> {

    /**
     * Session singleton supplying the token, the HTTP client, cookies and error display.
     */
    private SessionManager session;
    /**
     * Read on every bind to get the chat text size.
     */
    private SharedPreferences preferences;
    private Activity activity;
    /**
     * Id of the mailing list these messages belong to; it is sent with every delete and download
     * request.
     */
    private int listId;
    /**
     * The constructor and setMessages each replace this with a copy, so later changes to the
     * caller's list don't reach the adapter.
     */
    private ArrayList<MessageMailingList> messages = new ArrayList<>();

    public MessageMailingListAdapter(ArrayList<MessageMailingList> messages, Activity activity, int listId) {
        this.messages = new ArrayList<>(messages);
        this.activity = activity;
        this.listId = listId;
        session = SessionManager.getInstance();
        preferences = activity.getSharedPreferences(AppConstants.getPreferencesName(), Context.MODE_PRIVATE);
    }

    public void setMessages(ArrayList<MessageMailingList> messages) {
        this.messages = new ArrayList<>(messages);
        notifyDataSetChanged();
    }

    public ArrayList<MessageMailingList> getMessages() {
        // Returns a copy so callers can't change the adapter's list without the matching notify
        // calls.
        return new ArrayList<>(messages);
    }

    @Override
    public MessageMailingListAdapter.MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_mailing_list, parent, false);
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MessageMailingListAdapter.MessageViewHolder holder, int position) {
        final MessageMailingList message = messages.get(position);
        ArrayList<Read> reads = message.getLeidos();

        holder.nameView.setText(message.getUsuario());
        // Falls back to 13 when no text size has been stored under the chat text size key.
        holder.textView.setTextSize(preferences.getInt(AppConstants.getChatTextSizeKey(), 13));

        String readersDate = "";

        // Builds one line per Read entry, putting a newline before every entry except the first.
        // For example, two entries give "A - Read your message - d1\nB - Read your message - d2".
        for (int i = 0; i < reads.size(); i++ ) {
            if (i == 0) {
                readersDate += reads.get(i).getNombre() + " - Read your message - " + reads.get(i).getFecha();
            } else {
                readersDate += "\n" + reads.get(i).getNombre() + " - Read your message - " + reads.get(i).getFecha();
            }
        }

        // With no reads the string stays empty and the view is hidden, so a recycled row doesn't
        // keep another message's readers.
        if (!readersDate.isEmpty()) {
            holder.readDateView.setVisibility(View.VISIBLE);
            holder.readDateView.setText(readersDate);
        } else {
            holder.readDateView.setVisibility(View.GONE);
        }

        holder.dateView.setText(message.getFecha());

        String text;

        // A dated message has been sent and its text is stored encrypted
        if (!message.getFecha().isEmpty()) {
            // Sent rows show the text decrypted with the application's public key and switch to
            // the sent layout; unsent rows show the stored text as is, with the sending layout.
            text = RsaCipher.decryptWithPublicKey(message.getMensaje(), MDTextApplication.getInstance().getPublicKey());
            holder.sendingLayout.setVisibility(View.GONE);
            holder.sentLayout.setVisibility(View.VISIBLE);
        } else {
            text = message.getMensaje();
            holder.sendingLayout.setVisibility(View.VISIBLE);
            holder.sentLayout.setVisibility(View.GONE);
        }

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at bind time, because
                // rows may have shifted through removeItem or insertItem since then.
                int pos = holder.getAdapterPosition();
                deleteMessage(message.getId_listmsj(), listId, pos);
            }
        });

        holder.textView.setText(text);

        // A non-empty extension turns the row into an attachment: the text is hidden, the icon is
        // shown, and tapping the icon requests the download.
        if (!message.getExtencion().isEmpty()) {

            // Extensions are compared case-insensitively including the dot; an unlisted extension
            // shows no icon.
            if (message.getExtencion().equalsIgnoreCase(".jpeg") || message.getExtencion().equalsIgnoreCase(".jpg")
                    || message.getExtencion().equalsIgnoreCase(".png") || message.getExtencion().equalsIgnoreCase(".gif")) {
                holder.fileIcon.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.image_icon));
            } else if (message.getExtencion().equalsIgnoreCase(".pdf")) {
                holder.fileIcon.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.pdf_icon));
            } else if (message.getExtencion().equalsIgnoreCase(".xlsx")) {
                holder.fileIcon.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.calc_icon));
            } else if (message.getExtencion().equalsIgnoreCase(".docx")) {
                holder.fileIcon.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.word_icon));
            } else if (message.getExtencion().equalsIgnoreCase(".pptx")) {
                holder.fileIcon.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.slide_icon));
            } else {
                // Clearing the image keeps a recycled icon from showing another message's file
                // type.
                holder.fileIcon.setImageDrawable(null);
            }

            holder.textView.setVisibility(View.GONE);
            holder.fileIcon.setVisibility(View.VISIBLE);

            holder.fileIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    downloadAttachment(message.getId_listmsj());
                }
            });
        } else {
            // Text rows hide the icon and show the text again, undoing what an attachment bind may
            // have left on a recycled holder.
            holder.fileIcon.setVisibility(View.GONE);
            holder.textView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // Returns 0 if the list is null.
        return messages == null ? 0 : messages.size();
    }

    /**
     * Caches the row's views so that binding skips the findViewById lookups.
     */
    class MessageViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;
        private ImageView fileIcon;
        private TextView textView;
        private LinearLayout sendingLayout;
        private LinearLayout sentLayout;
        private TextView dateView;
        private ImageButton deleteButton;
        private TextView readDateView;

        MessageViewHolder(View itemView) {
            super(itemView);

            nameView = (TextView)itemView.findViewById(R.id.name_user_message_mailing_list);
            fileIcon = (ImageView) itemView.findViewById(R.id.file_message_mailing_list);
            textView = (TextView)itemView.findViewById(R.id.text_message_mailing_list);
            sendingLayout = (LinearLayout) itemView.findViewById(R.id.sending_message_mailing_list);
            sentLayout = (LinearLayout) itemView.findViewById(R.id.sent_message_mailing_list);
            dateView = (TextView)itemView.findViewById(R.id.date_message_mailing_list);
            deleteButton = (ImageButton)itemView.findViewById(R.id.button_delete_message_mailing_list);
            readDateView = (TextView) itemView.findViewById(R.id.read_date_message_mailing_list);
        }
    }

    /**
     * If there is no token text the user is sent to login and nothing is posted. On HTTP 200 the
     * row is removed; any other code, or a network failure, shows an error.
     */
    private void deleteMessage(int messageId, int listId, final int position) {
        if (session.getTokenText() == null) {
            Utilities.goToLogin(activity);
        } else {
            // The message object is captured now so the success handler can find its current row
            // later, after the list may have changed.
            final MessageMailingList message = messages.get(position);

            FormBody formBody = new FormBody.Builder()
                    .add("id_lista", String.valueOf(listId))
                    .add("id_listmsj", String.valueOf(messageId))
                    .add("uuid", MDTextApplication.getInstance().getUuid())
                    .add("token", session.getTokenText())
                    .add("accion", "borrarListasMensajes")
                    .add("key", AppConstants.getKeyApp())
                    .build();

            Request request = new Request.Builder()
                    .url(AppConstants.getHttpsPrefix()
                            + AppConstants.getDomainText()
                            + AppConstants.getPathHandlerText()
                            + "text.php"
                    )
                    .post(formBody)
                    .build();

            // enqueue delivers callbacks off the main thread, so every UI effect below is posted
            // to a Handler bound to the activity's main looper.
            Call call = session.newCall(request);

            call.enqueue(new Callback() {

                Handler handler = new Handler(activity.getMainLooper());

                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // A network failure is reported as error code 0; HTTP errors pass
                            // their real status code instead.
                            session.showError(activity, 0);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) {
                    final int code = response.code();
                    // Only the status code is needed, so the response is closed at once to release
                    // the connection.
                    response.close();
                    if (code == HttpURLConnection.HTTP_OK) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Looked up again: rows may have moved since the click.
                                if (messages.indexOf(message) >= 0) {
                                    // If this was the last message, removeItem also sends the
                                    // reload broadcast.
                                    removeItem(messages.indexOf(message));
                                }
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                session.showError(activity, code);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Removes a single row and notifies only that change, so RecyclerView animates it. When the
     * last message is removed, a local reloadMailingList broadcast lets a receiver refresh the
     * lists. A position outside the list throws IndexOutOfBoundsException.
     */
    public void removeItem(int position) {
        messages.remove(position);
        notifyItemRemoved(position);

        if ( messages.isEmpty() ) {
            Intent localIntent = new Intent("reloadMailingList");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(localIntent);
        }
    }

    /**
     * Valid positions run from 0 to the current size inclusive; inserting at the size appends the
     * message.
     */
    public void insertItem(int position, MessageMailingList message) {
        messages.add(position, message);
        notifyItemInserted(position);
    }

    /**
     * Builds the same request as deleteMessage but with accion descargarListas; the body of a 200
     * response is passed to openAttachment.
     */
    private void downloadAttachment(int messageId) {
        if (session.getToken() == null) {
            Utilities.goToLogin(activity);
        } else {

            FormBody formBody = new FormBody.Builder()
                    .add("id_lista", String.valueOf(listId))
                    .add("id_listmsj", String.valueOf(messageId))
                    .add("uuid", MDTextApplication.getInstance().getUuid())
                    .add("token", session.getTokenText())
                    .add("accion", "descargarListas")
                    .add("key", AppConstants.getKeyApp())
                    .build();

            Request request = new Request.Builder()
                    .url(AppConstants.getHttpsPrefix()
                            + AppConstants.getDomainText()
                            + AppConstants.getPathHandlerText()
                            + "text.php"
                    )
                    .post(formBody)
                    .build();

            Call call = session.newCall(request);

            call.enqueue(new Callback() {

                Handler handler = new Handler(activity.getMainLooper());

                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            session.showError(activity, 0);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final int code = response.code();
                    if (code == HttpURLConnection.HTTP_OK) {
                        // string() reads the whole body and closes it, so this branch needs no
                        // explicit close.
                        String result = response.body().string();
                        openAttachment(result);
                    } else {
                        response.close();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                session.showError(activity, code);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Expects a JSON object with a status field. A status of OK, in any case, opens
     * VisualizeActivity in the same mode HelpListAdapter uses, pointing at protected.php and
     * passing the session cookies under "cookies". Any other status does nothing, and a missing
     * field or malformed JSON is only logged.
     */
    private void openAttachment(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String status = jsonObject.getString("status");

            if (status.equalsIgnoreCase("OK")) {
                Intent intent = new Intent(activity, VisualizeActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("visualize", 3);
                bundle.putString("title", activity.getString(R.string.attach));
                bundle.putString("url", AppConstants.getHttpsPrefix()
                        + AppConstants.getDomainText()
                        + AppConstants.getPathHandlerText()
                        + "protected.php");
                bundle.putParcelableArrayList("cookies", session.getCookies());
                intent.putExtras(bundle);
                activity.startActivity(intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
