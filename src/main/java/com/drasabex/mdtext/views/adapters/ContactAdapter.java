/*
 * Lists contacts in a RecyclerView with two row kinds chosen by item id. Id 0 rows show only a
 * title in the practice layout; other rows show photo, full name and job title and can be tapped.
 * A tap posts an anadir action for that id to the text.php handler and, on HTTP 200, finishes the
 * hosting activity. updateContacts patches the list against a fresh one with item-level
 * notifications, in the same remove, insert, reorder order as the chats adapter.
 */
package com.drasabex.mdtext.views.adapters;

import android.app.Activity;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasabex.mdtext.MDTextApplication;
import com.drasabex.mdtext.R;
import com.drasabex.mdtext.auth.SessionManager;
import com.drasabex.mdtext.models.chat.Contact;
import com.drasabex.mdtext.utils.AppConstants;
import com.drasabex.mdtext.utils.Utilities;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> {
    private Activity activity;
    private List<Contact> contacts;
    private SessionManager api;
    private ImageLoader imageLoader;

    public ContactAdapter(List<Contact> contact, Activity context) {
        // Copied so that later changes to the caller's list do not alter the rows without a
        // notification.
        contacts = new ArrayList<>(contact);
        activity = context;
        api = SessionManager.getInstance();
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Replaces the list with a copy and redraws every row; updateContacts gives per-item changes
     * instead.
     */
    public void setContacts(List<Contact> contacts) {
        this.contacts = new ArrayList<>(contacts);
        notifyDataSetChanged();
    }

    public class ContactViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private ImageView photoView;
        private TextView jobView;


        public ContactViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name_contact);
            photoView = (ImageView) itemView.findViewById(R.id.photo_contact);
            jobView = (TextView) itemView.findViewById(R.id.job_contact);
        }
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 gets the practice layout; getItemViewType picks the type from the item id.
        int layoutId = viewType == 0 ? R.layout.item_contact_practice : R.layout.item_contact;
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);
        return new ContactViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, final int position) {
        final Contact contact = contacts.get(position);
        // Type 0 rows get only a title and no click listener. Since each type has its own layout,
        // a holder of one type is never bound to a row of the other.
        if (getItemViewType(position) == 0)
            holder.nameView.setText(contact.getTitulo());
        else {
            imageLoader.displayImage(contact.getImagen(), holder.photoView);
            holder.nameView.setText(contact.getNombre() + " " + contact.getApellido());
            holder.jobView.setText(contact.getCargo());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addContact(contact.getId_item());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return (contacts == null) ? 0 : contacts.size();
    }

    @Override
    public int getItemViewType(int position) {
        // An item id of 0 gives type 0 and any other id gives type 1.
        return (contacts.get(position).getId_item() == 0) ? 0 : 1;
    }

    /**
     * Example: rows [A,B] and new list [B,C,A] need no removals. C is inserted at 1 giving
     * [A,C,B], then A moves from 0 to 2 giving [C,B,A], then C moves from 0 to 1 giving [B,C,A].
     * Matching depends on Contact.equals.
     */
    public void updateContacts(List<Contact> contacts) {
        removeMissingContacts(contacts);
        addNewContacts(contacts);
        reorderContacts(contacts);
    }

    private void removeMissingContacts(List<Contact> users) {
        // Walks backwards so that a removal never shifts an index still to be visited.
        for (int i = this.contacts.size() - 1; i >= 0; i--) {
            final Contact contact = this.contacts.get(i);
            if (!users.contains(contact)) {
                removeContact(i);
            }
        }
    }

    private void addNewContacts(List<Contact> users) {
        for (int i = 0, count = users.size(); i < count; i++) {
            final Contact contact = users.get(i);
            if (!this.contacts.contains(contact)) {
                insertContact(i, contact);
            }
        }
    }

    private void reorderContacts(List<Contact> users) {
        // Walks from the end of the new list, moving each contact from wherever it now sits to its
        // target index.
        for (int toPosition = users.size() - 1; toPosition >= 0; toPosition--) {
            final Contact contact = users.get(toPosition);
            final int fromPosition = this.contacts.indexOf(contact);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveContact(fromPosition, toPosition);
            }
        }
    }

    public Contact removeContact(int position) {
        Contact value = contacts.remove(position);
        notifyItemRemoved(position);
        return value;
    }

    public void insertContact(int position, Contact contact) {
        contacts.add(position, contact);
        notifyItemInserted(position);
    }

    public void moveContact(int fromPosition, int toPosition) {
        final Contact contact = contacts.remove(fromPosition);
        contacts.add(toPosition, contact);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Sends the contact's id with the text token; without a token, the user goes to login and no
     * request is made.
     */
    private void addContact(int id) {
        if (api.getTokenText() == null) {
            Utilities.goToLogin(activity);
        }
        else {
            FormBody formBody = new FormBody.Builder()
                    .add("usuario", String.valueOf(id))
                    .add("uuid", MDTextApplication.getInstance().getUuid())
                    .add("token", api.getTokenText())
                    .add("accion", "anadir")
                    .add("key", AppConstants.getKeyApp())
                    .build();
            Request request = new Request.Builder()
                    .url(AppConstants.getHttpsPrefix() + AppConstants.getDomainText() + AppConstants.getPathHandlerText() + "text.php")
                    .post(formBody)
                    .build();
            api.newCall(request).enqueue(new Callback() {
                        // Callbacks arrive on an OkHttp thread, so UI work is posted to the
                        // activity's main looper.
                        Handler handler = new Handler(activity.getMainLooper());

                        @Override
                        public void onFailure(Call call, IOException e) {
                            e.printStackTrace();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    api.showError(activity, 0);
                                }
                            });

                        }

                        @Override
                        public void onResponse(Call call, final Response response) throws IOException {
                            final int statusCode = response.code();
                            // Only the status code is used; the body is never read before closing.
                            response.close();
                            if (statusCode == 200) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Success closes the current screen with its exit
                                        // transition rather than updating this list.
                                        activity.finishAfterTransition();

                                    }
                                });
                            } else {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        api.showError(activity, statusCode);
                                    }
                                });
                            }

                        }
                    });
        }
    }
}
