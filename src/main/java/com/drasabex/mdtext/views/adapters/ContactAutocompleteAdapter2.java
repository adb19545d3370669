/*
 * Backs an autocomplete dropdown of chat contacts. The filter searches a master list of contacts
 * and publishes the matches into a separate displayed list, which getCount, getItem and the row
 * binding read. setAllContacts, addContact and removeContact fill the master list, while the
 * constructor's list only seeds the rows shown before the first filter pass. Filtering runs on the
 * Filter's worker thread and copies the master list under the adapter's lock. Publishing runs on
 * the UI thread and swaps in the displayed list.
 */
package com.drasabex.mdtext.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasabex.mdtext.R;
import com.drasabex.mdtext.models.chat.Contact;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ContactAutocompleteAdapter2 extends BaseAdapter implements Filterable {

    /**
     * Master list that filtering searches. It starts empty, so typing matches nothing until
     * setAllContacts or addContact supplies contacts.
     */
    private ArrayList<Contact> allContacts;
    /**
     * Rows the dropdown shows; each published filter result replaces this list as a whole.
     */
    private ArrayList<Contact> displayedContacts;
    private ImageLoader imageLoader;

    private ContactFilter filter;
    private LayoutInflater inflater;

    /**
     * Copies the given contacts, so later changes to the caller's list do not alter the initial
     * rows.
     */
    public ContactAutocompleteAdapter2(Context context, ArrayList<Contact> contacts) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        displayedContacts = new ArrayList<Contact>(contacts);
        allContacts = new ArrayList<Contact>();
        imageLoader = ImageLoader.getInstance();
    }

    public void setAllContacts(ArrayList<Contact> allContacts) {
        // Stores a copy, so this adapter neither searches nor changes the caller's list.
        this.allContacts = new ArrayList<Contact>(allContacts);
        super.notifyDataSetChanged();
    }

    /**
     * Synchronized on the adapter, the same monitor the filter takes when it copies allContacts,
     * so that copy is not made in the middle of a removal.
     */
    public synchronized void removeContact(Contact contact){
        int index = allContacts.indexOf(contact);
        allContacts.remove(index);
        super.notifyDataSetChanged();
    }

    public synchronized void addContact(Contact contact){
        allContacts.add(contact);
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return displayedContacts != null ? displayedContacts.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return displayedContacts != null ? displayedContacts.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so after each filter pass the same id can name a different contact.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return inflateItem(inflater, position, convertView, parent, R.layout.item_contact_autocomplete);
    }

    @Override
    public Filter getFilter() {
        // Created lazily and kept, so every call returns the same filter instance.
        if (filter == null) {
            filter = new ContactFilter();
        }
        return filter;
    }

    /**
     * Reuses the recycled row when the list passes one, and inflates a new row only when
     * convertView is null.
     */
    private View inflateItem(LayoutInflater inflater, int position, View convertView, ViewGroup parent, int layoutResource) {
        if (convertView == null) {
            convertView = inflater.inflate(layoutResource, parent, false);
        }
        bindView(position, convertView);
        return convertView;
    }

    private void bindView(int position, View view) {
        final Contact entry = displayedContacts.get(position);

        ImageView photo = (ImageView) view.findViewById(R.id.photo_autocomplete);
        TextView name = (TextView) view.findViewById(R.id.name_autocomplete);
        TextView job = (TextView) view.findViewById(R.id.job_autocomplete);
        TextView enterprise = (TextView) view.findViewById(R.id.division_autocomplete);

        // Shows the first and last name joined by one space; for example, Ana and Diaz become "Ana
        // Diaz".
        name.setText(entry.getNombre() + " " + entry.getApellido());
        imageLoader.displayImage(entry.getImagen(), photo);
        // The view with the division id shows the contact's titulo, and the job view shows cargo.
        enterprise.setText(entry.getTitulo());
        job.setText(entry.getCargo());
    }

    private class ContactFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // We implement here the filter logic
            if (allContacts == null) {
                // We create a copy of all contacts
                allContacts = new ArrayList<Contact>(displayedContacts);
            }

            // An empty query publishes the master list object itself. displayedContacts and
            // allContacts then share one list, and later add or remove calls show up in the rows.
            if (constraint == null || constraint.length() == 0) {
                // No filter implemented we return all the list
                results.values = allContacts;
                results.count = allContacts.size();
            } else {
                // We perform filtering operation
                String prefixString = constraint.toString().toLowerCase();
                ArrayList<Contact> filteredList = new ArrayList<Contact>();
                // addContact and removeContact change allContacts on the UI thread, so the filter
                // walks a copy taken under the same lock.
                ArrayList<Contact> contacts;
                synchronized (ContactAutocompleteAdapter2.this) {
                    contacts = new ArrayList<Contact>(allContacts);
                }
                for (Contact contact : contacts) {
                    final String nameText = contact.getNombre().toLowerCase();
                    final String lastNameText = contact.getApellido().toLowerCase();
                    final String jobTitle = contact.getCargo().toLowerCase();
                    final String enterpriseName = contact.getTitulo().toLowerCase();

                    // Matches when the lowercased query appears anywhere, not only at the start,
                    // in the first name, last name, cargo or titulo. For example, "ana" matches
                    // the first name "Mariana".
                    if (nameText.contains(prefixString) || lastNameText.contains(prefixString) || jobTitle.contains(prefixString) || enterpriseName.contains(prefixString)) {
                        filteredList.add(contact);
                    }
                }

                results.values = filteredList;
                results.count = filteredList.size();
            }

            return results;
        }

        /**
         * Runs on the UI thread with the result of performFiltering and makes that result the
         * displayed list.
         */
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Now we have to inform the adapter about the new list filtered
            displayedContacts = (ArrayList<Contact>) results.values;
            // A non-empty result redraws the rows; zero matches marks the data set invalid instead
            // of reporting a change.
            if (results.count > 0) {
                ContactAutocompleteAdapter2.this.notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
