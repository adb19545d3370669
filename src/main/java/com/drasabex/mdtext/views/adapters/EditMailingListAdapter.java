/*
 * Lists the members of one mailing list and, when enabled, gives each row a long-press Delete menu
 * that removes that member on the server. A click reads the row's current adapter position, sends
 * a form POST through the shared SessionManager client and waits for the asynchronous callback.
 * The callback runs off the UI thread, so each UI step is posted to a Handler on the activity's
 * main looper. The member is dropped only after a 200 response, from both this adapter's copy and
 * EditMailingListFragment's static list at the same index.
 */
package com.drasabex.mdtext.views.adapters;

import android.app.Activity;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasabex.mdtext.MDTextApplication;
import com.drasabex.mdtext.R;
import com.drasabex.mdtext.auth.SessionManager;
import com.drasabex.mdtext.models.chat.UserMailingList;
import com.drasabex.mdtext.screens.EditMailingListFragment;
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

public class EditMailingListAdapter extends RecyclerView.Adapter<EditMailingListAdapter.MailingListViewHolder> {

    /**
     * The adapter's own copy of the members. getMailingLists returns this live list, not a further
     * copy.
     */
    private List<UserMailingList> mailingLists;
    private Activity activity;
    private ImageLoader imageLoader;
    private SessionManager apiClient;
    /**
     * Id of the mailing list whose members are shown; it is sent as id_lista when a member is
     * deleted.
     */
    private int listId;
    private boolean contextMenuEnabled;

    public List<UserMailingList> getMailingLists(){
        return mailingLists;
    }

    /**
     * Copies the given members, so mailingLists.remove here does not act on the caller's list
     * object.
     */
    public EditMailingListAdapter(List<UserMailingList> mailingLists, Activity activity, int id, boolean contextMenuEnabled) {
        this.mailingLists = new ArrayList<UserMailingList>(mailingLists);
        this.activity = activity;
        listId = id;
        this.contextMenuEnabled = contextMenuEnabled;
        apiClient = SessionManager.getInstance();
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public MailingListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.item_contact, parent, false);
        return new MailingListViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MailingListViewHolder holder, int position) {
        // Only the image, name and cargo are shown; the member's user id is read again at delete
        // time.
        final UserMailingList contact = mailingLists.get(position);

        imageLoader.displayImage(contact.getImagen(), holder.photo);
        holder.name.setText(contact.getNombre());
        holder.job.setText(contact.getCargo());
    }

    @Override
    public int getItemCount() {
        return mailingLists == null ? 0 : mailingLists.size();
    }

    /**
     * Holds a row's views and, when the adapter allows it, that row's long-press Delete menu.
     */
    public class MailingListViewHolder extends RecyclerView.ViewHolder {
        private ImageView photo;
        private TextView name;
        private TextView job;

        public MailingListViewHolder(View itemView) {
            super(itemView);

            this.name = (TextView) itemView.findViewById(R.id.name_contact);
            this.photo = (ImageView) itemView.findViewById(R.id.photo_contact);
            this.job = (TextView) itemView.findViewById(R.id.job_contact);

            // Field initializers run before this constructor body, so contextMenuListener is
            // already set when it is attached here.
            if(contextMenuEnabled)
                itemView.setOnCreateContextMenuListener(contextMenuListener);
        }

        private View.OnCreateContextMenuListener contextMenuListener =
                new View.OnCreateContextMenuListener() {
                    @Override
                    public void onCreateContextMenu(ContextMenu menu, View v,
                                                    ContextMenu.ContextMenuInfo menuInfo) {
                        // Builds the menu each time it opens, with a single Delete entry wired to
                        // this holder's click listener.
                        MenuItem deleteItem = menu.add("Delete");

                        deleteItem.setOnMenuItemClickListener(deleteClickListener);
                    }
                };

        private final MenuItem.OnMenuItemClickListener deleteClickListener =
                new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Reads the position at click time, so the member now in the row is
                        // deleted even if rows shifted after binding.
                        int contactId = getMailingLists().get(getAdapterPosition()).getId_usuario();
                        deleteUserFromList(contactId, listId, getAdapterPosition());
                        return true;
                    }

                };
    }

    /**
     * Sends the removal request and removes the row if it succeeds. position picks the member
     * before the call; after the response the member is found again by value.
     */
    private void deleteUserFromList(int contactId, int idList, final int position) {

        String token = apiClient.getTokenText();

        // Without a token the user has to log in again.
        if ( token == null ) {
            Utilities.goToLogin(activity);
        }
        else {
            // Kept as the object to look up after the response, instead of trusting position at
            // that point.
            final UserMailingList member = mailingLists.get(position);

            //Building the request.
            FormBody formBody = new FormBody.Builder()
                    .add("uuid", MDTextApplication.getInstance().getUuid())
                    .add("token", token)
                    .add("accion", "borrarListasUsuario")
                    .add("id_lista", String.valueOf(idList))
                    .add("id_usuario", String.valueOf(contactId))
                    .add("key", AppConstants.getKeyApp())
                    .build();

            // Posts the form to text.php under the prefix, domain and path that AppConstants
            // supplies.
            Request request = new Request.Builder()
                    .url(AppConstants.getHttpsPrefix() + AppConstants.getDomainText() + AppConstants.getPathHandlerText() + "text.php")
                    .post(formBody)
                    .build();

            apiClient.newCall(request).enqueue(new Callback() {

                // Built with the callback object and bound to the activity's main looper, so
                // posted work runs on the UI thread.
                Handler handler = new Handler(activity.getMainLooper());

                @Override
                public void onFailure(Call call, IOException exception) {
                    // A network failure shows the error for code 0 on the UI thread and leaves the
                    // list unchanged.
                    exception.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            apiClient.showError(activity, 0);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, final Response response) {

                    // Only the status code is needed, so the response is closed at once to release
                    // the connection.
                    final int statusCode = response.code();
                    response.close();

                    if (statusCode == 200) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Looked up again: rows may have moved since the click.
                                if (mailingLists.indexOf(member) >= 0) {
                                    removeMailingList(mailingLists.indexOf(member));
                                }
                            }
                        });
                    }
                    else {
                        // Any status other than 200, for example 500, goes to showError, and the
                        // member stays in the list.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                apiClient.showError(activity,statusCode);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Removes the same index from the fragment's static list and from this copy. This is correct
     * only while both lists hold the same members in the same order.
     */
    private void removeMailingList(int index) {
        EditMailingListFragment.mailingLists.remove(index);
        mailingLists.remove(index);
        // notifyItemRemoved lets RecyclerView animate just that row instead of rebinding every
        // row.
        notifyItemRemoved(index);
    }
}
