/*
 * Shows the participants picked so far, each row with photo, name, job title and a delete button.
 * Clicking delete hands the contact to AddParticipantsFragment.removeParticipant. Within this
 * class, the list changes only through insertContact and removeContact, each sending a single-row
 * notification.
 */
package com.drasabex.mdtext.views.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasabex.mdtext.R;
import com.drasabex.mdtext.auth.SessionManager;
import com.drasabex.mdtext.models.chat.Contact;
import com.drasabex.mdtext.screens.AddParticipantsFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ContactAutocompleteAdapter extends RecyclerView.Adapter<ContactAutocompleteAdapter.AutocompleteViewHolder> {
    private Activity activity;
    private List<Contact> contacts;
    private SessionManager api;
    private ImageLoader imageLoader;

    public ContactAutocompleteAdapter(List<Contact> contacts, Activity context) {
        // Copied so that later changes to the caller's list do not alter the rows without a
        // notification.
        this.contacts = new ArrayList<>(contacts);
        activity = context;
        api = SessionManager.getInstance();
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Returns the adapter's own list, not a copy; edits made through it reach the rows only after
     * a matching notify call.
     */
    public List<Contact> getContacts() {
        return contacts;
    }

    @Override
    public AutocompleteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_contact_autocomplete, parent, false);
        return new AutocompleteViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AutocompleteViewHolder holder, final int position) {
        final Contact contact = contacts.get(position);
        imageLoader.displayImage(contact.getImagen(), holder.photoView);
        holder.nameView.setText(contact.getNombre()+ " " + contact.getApellido());
        holder.jobView.setText(contact.getCargo());
        // Every row hides the division text and shows the delete button.
        holder.divisionView.setVisibility(View.GONE);
        holder.deleteButton.setVisibility(View.VISIBLE);
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter does not remove the row itself here; the contact goes to the
                // fragment's static method.
                AddParticipantsFragment.removeParticipant(contact);
            }
        });
    }

    @Override
    public int getItemCount() {
        return (contacts == null) ? 0 : contacts.size();
    }

    public class AutocompleteViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private ImageView photoView;
        private TextView jobView;
        private TextView divisionView;
        private ImageButton deleteButton;

        public AutocompleteViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name_autocomplete);
            photoView = (ImageView) itemView.findViewById(R.id.photo_autocomplete);
            jobView = (TextView) itemView.findViewById(R.id.job_autocomplete);
            divisionView = (TextView) itemView.findViewById(R.id.division_autocomplete);
            deleteButton = (ImageButton) itemView.findViewById(R.id.delete_autocomplete);
        }
    }

    /**
     * Removes the last entry equal to the contact, so with [A,B,A] it removes index 2. A contact
     * not in the list gives index -1, and remove then throws IndexOutOfBoundsException.
     */
    public Contact removeContact(Contact contact) {
        int index = contacts.lastIndexOf(contact);
        Contact value = contacts.remove(index);
        notifyItemRemoved(index);
        return value;
    }

    /**
     * position may run from 0 to the current size; notifyItemInserted keeps the RecyclerView in
     * step with the list.
     */
    public void insertContact(int position, Contact contact) {
        contacts.add(position, contact);
        notifyItemInserted(position);
    }

}
