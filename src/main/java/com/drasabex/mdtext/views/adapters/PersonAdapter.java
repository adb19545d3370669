/*
 * Shows directory entries with photo, full name, title and tappable email, phone and cell numbers,
 * and keeps the shown list in step with new data through per-item notifications. applyUpdate turns
 * the shown list into a target list in three passes: remove, then insert, then move. Each change
 * goes through removePerson, insertPerson or movePerson, so RecyclerView can animate it.
 * allPersons is a separate full copy that only replacePersons fills, and replacePersons also
 * resets the shown list. applyUpdate does not touch allPersons.
 */
package com.drasabex.mdtext.views.adapters;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasabex.mdtext.R;
import com.drasabex.mdtext.models.directory.Person;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PersonAdapter extends RecyclerView.Adapter<PersonAdapter.PersonViewHolder>  {

    /**
     * Rows currently shown; applyUpdate and the single-item methods change this list in place.
     */
    private List<Person> persons;
    private ImageLoader imageLoader;
    private Activity activity;
    /**
     * Empty until replacePersons runs; getAllPersons returns this live list.
     */
    private ArrayList<Person> allPersons;

    public PersonAdapter(List<Person> persons, Activity activity) {
        this.persons = new ArrayList<Person>(persons);
        this.activity = activity;
        imageLoader = ImageLoader.getInstance();
        allPersons = new ArrayList<>();
    }

    public ArrayList<Person> getAllPersons() {
        return allPersons;
    }

    /**
     * Both fields get separate copies of the same input, so allPersons and persons start
     * equal but change independently.
     */
    public void replacePersons(ArrayList<Person> persons) {
        this.allPersons = new ArrayList<>(persons);
        this.persons = new ArrayList<Person>(persons);
        notifyDataSetChanged();
    }

    @Override
    public PersonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.item_directory, parent, false);
        return new PersonViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(PersonViewHolder holder, int position) {
        final Person person = persons.get(position);

        imageLoader.displayImage(person.getImagen(), holder.photo);
        holder.name.setText(person.getNombre() + " " + person.getApellido());

        // An empty value shows "-----" as a placeholder.
        if(person.getCargo().isEmpty())
            holder.title.setText("-----");
        else
            holder.title.setText(person.getCargo());

        if(person.getCorreo().isEmpty()) {
            holder.email.setText("-----");
            // The listener must be cleared because holders are recycled. A row that earlier showed
            // someone with an email would otherwise keep opening that old address.
            holder.email.setOnClickListener(null);
        }
        else {
            holder.email.setText(person.getCorreo());
            holder.email.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // SENDTO with a mailto URI opens a mail app addressed to this person.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                            Uri.parse("mailto:" + person.getCorreo()));
                    activity.startActivity(emailIntent);
                }
            });
        }

        if(person.getTelefonoA().isEmpty()) {
            holder.phone.setText("-----");
            holder.phone.setOnClickListener(null);
        }
        else {
            holder.phone.setText(person.getTelefonoA());
            holder.phone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_CALL,
                            Uri.parse("tel:" + person.getTelefonoA()));
                    // From Android 6.0, CALL_PHONE must be granted at runtime. Without it, the
                    // permission request is shown and no call is placed, so the user must tap
                    // again after granting.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (activity.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            activity.startActivity(intent);
                        } else {
                            activity.requestPermissions(
                                    new String[] {Manifest.permission.CALL_PHONE}, 0);
                        }
                    } else {
                        // Older versions grant the permission at install time, so the call starts
                        // directly.
                        activity.startActivity(intent);
                    }
                }
            });
        }

        // Same handling as the office phone, applied to the cell number.
        if(person.getTelefonoC().isEmpty()) {
            holder.cellPhone.setText("-----");
            holder.cellPhone.setOnClickListener(null);
        }
        else {
            holder.cellPhone.setText(person.getTelefonoC());
            holder.cellPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_CALL,
                            Uri.parse("tel:" + person.getTelefonoC()));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (activity.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            activity.startActivity(intent);
                        } else {
                            activity.requestPermissions(
                                    new String[] {Manifest.permission.CALL_PHONE}, 0);
                        }
                    } else {
                        activity.startActivity(intent);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return persons == null ? 0 : persons.size();
    }

    class PersonViewHolder extends RecyclerView.ViewHolder {
        private ImageView photo;
        private TextView name;
        private TextView title;
        private TextView email;
        private TextView phone;
        private TextView cellPhone;

        PersonViewHolder(View itemView) {
            super(itemView);
            this.photo = (ImageView) itemView.findViewById(R.id.photo_person_directory);
            this.name = (TextView) itemView.findViewById(R.id.name_person_directory);
            this.title = (TextView) itemView.findViewById(R.id.title_at_practice_person_directory);
            this.email = (TextView) itemView.findViewById(R.id.email_person_directory);
            this.phone = (TextView) itemView.findViewById(R.id.phone_person_directory);
            this.cellPhone = (TextView) itemView.findViewById(R.id.cell_phone_person_directory);
        }
    }

    /**
     * The order of passes matters: removal leaves only kept people, insertion puts new ones at
     * their target index, and moving fixes the rest. Example: shown [A,B,C], new [C,A,D]. Removal
     * gives [A,C], inserting D at 2 gives [A,C,D], and moving A from 0 to 1 gives [C,A,D].
     */
    public void applyUpdate(List<Person> newModels) {
        removeAbsent(newModels);
        insertNew(newModels);
        moveExisting(newModels);
    }

    private void removeAbsent(List<Person> newModels) {
        // Walks backward so that a removal does not shift the indexes still to be visited.
        for(int i = persons.size() - 1; i >= 0; i--) {
            final Person model = persons.get(i);
            // Membership uses Person.equals, as do contains and indexOf in the other passes.
            if(!newModels.contains(model)) {
                removePerson(i);
            }
        }
    }

    private void insertNew(List<Person> newModels) {
        for(int i = 0, count = newModels.size(); i < count; i++) {
            final Person model = newModels.get(i);
            if(!persons.contains(model)) {
                // Inserting at the model's index in newModels works because every earlier entry is
                // present by then.
                insertPerson(i, model);
            }
        }
    }

    private void moveExisting(List<Person> newModels) {
        // Each iteration places one model at its target index; a model already in place is
        // skipped.
        for(int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            final Person model = newModels.get(toPosition);
            final int fromPosition = persons.indexOf(model);
            if(fromPosition >= 0 && fromPosition != toPosition) {
                movePerson(fromPosition, toPosition);
            }
        }
    }

    /**
     * Public so callers can remove one row with its animation; returns the removed person.
     */
    public Person removePerson(int position) {
        final Person model = persons.remove(position);
        notifyItemRemoved(position);
        return model;
    }

    public void insertPerson(int position, Person model) {
        persons.add(position, model);
        notifyItemInserted(position);
    }

    /**
     * Removes, then adds at toPosition, which matches the single move reported to RecyclerView.
     */
    private void movePerson(int fromPosition, int toPosition) {
        final Person model = persons.remove(fromPosition);
        persons.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }
}
