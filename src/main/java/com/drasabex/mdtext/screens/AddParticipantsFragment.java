/*
 * Builds the add-members screen from two adapters that pass contacts back and forth. loadContacts
 * posts text.php contactos, drops practice rows and current members found in
 * EditMailingListFragment.mailingLists, and fills the suggestions. Picking a suggestion in the
 * search box moves it to the picked list, and removeParticipant moves it back. addPicked sends all
 * picked ids in one request. Only after a 200 does it add matching UserMailingList rows to the
 * editor's shared list and pop this screen.
 */
package com.drasabex.mdtext.screens;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;

import com.drasabex.mdtext.MDTextApplication;
import com.drasabex.mdtext.R;
import com.drasabex.mdtext.auth.SessionManager;
import com.drasabex.mdtext.models.chat.Contact;
import com.drasabex.mdtext.models.chat.UserMailingList;
import com.drasabex.mdtext.utils.AppConstants;
import com.drasabex.mdtext.utils.Utilities;
import com.drasabex.mdtext.views.adapters.ContactAutocompleteAdapter;
import com.drasabex.mdtext.views.adapters.ContactAutocompleteAdapter2;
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
 * Adds members to the mailing list "id_list": the contacts from text.php (accion contactos) that
 * are not members yet are suggested as one types (ContactAutocompleteAdapter2); a picked one moves
 * to the picked list (ContactAutocompleteAdapter). Add sends text.php anadirListasUsuario, puts
 * them into EditMailingListFragment.mailingLists and returns to the list's editor.
 */
public class AddParticipantsFragment extends Fragment {
    /**
     * These fields are static so the static removeParticipant can reach the adapters of the screen
     * on show. Each onCreateView replaces both, and before the first call they are null.
     */
    private static ContactAutocompleteAdapter picked;
    private static ContactAutocompleteAdapter2 suggestions;

    /**
     * Takes a picked contact out of the picked list and back into the suggestions.
     */
    public static void removeParticipant(Contact contact) {
        // Call this only after onCreateView has set the adapters. The contact goes back into the
        // suggestions so it can be picked again.
        picked.removeContact(contact);
        suggestions.addContact(contact);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_participants, container, false);
        // Both adapters start empty: loadContacts fills the suggestions, and picks fill the other
        // list.
        suggestions = new ContactAutocompleteAdapter2(getActivity(), new ArrayList<>());
        picked = new ContactAutocompleteAdapter(new ArrayList<>(), getActivity());

        AutoCompleteTextView search = view.findViewById(R.id.search_add_participants);
        search.setAdapter(suggestions);
        search.setOnItemClickListener((parent, item, position, id) -> {
            // The position refers to the dropdown's current list, so the contact is read through
            // the parent's adapter rather than from an index into all contacts.
            Contact contact = (Contact) parent.getItemAtPosition(position);
            suggestions.removeContact(contact);
            // Inserting at getItemCount appends, so the picked list keeps the order of picking.
            // Clearing the text then starts the search afresh.
            picked.insertContact(picked.getItemCount(), contact);
            search.setText("");
        });
        RecyclerView pickedView = view.findViewById(R.id.recyclerView_add_participants);
        pickedView.setLayoutManager(new LinearLayoutManager(getActivity()));
        pickedView.setAdapter(picked);
        view.findViewById(R.id.button_add_participants).setOnClickListener((View v) -> addPicked());
        // Contacts load only after both adapters exist, because the response writes into
        // suggestions.
        loadContacts();
        return view;
    }

    private void loadContacts() {
        Activity activity = getActivity();
        SessionManager session = SessionManager.getInstance();
        // Without a text token, the login flow takes over and the suggestions stay empty.
        if (session.getTokenText() == null) {
            Utilities.goToLogin(activity);
            return;
        }
        FormBody formBody = new FormBody.Builder()
                .add("uuid", MDTextApplication.getInstance().getUuid())
                .add("token", session.getTokenText())
                .add("accion", "contactos")
                .add("key", AppConstants.getKeyApp())
                .build();
        session.newCall(textRequest(formBody)).enqueue(new Callback() {
            Handler handler = new Handler(activity.getMainLooper());

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                handler.post(() -> session.showError(activity, 0));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int status = response.code();
                if (status == 200) {
                    ArrayList<Contact> all = new Gson().fromJson(response.body().string(),
                            new TypeToken<ArrayList<Contact>>() {}.getType());
                    // Practice rows (id_item 0) and members are not offered.
                    ArrayList<Contact> contacts = new ArrayList<>();
                    // For example, contacts with ids 0, 5 and 7, where 7 is already a member,
                    // leave only 5 to suggest.
                    for (Contact contact : all) {
                        if (contact.getId_item() != 0 && !isMember(contact.getId_item())) {
                            contacts.add(contact);
                        }
                    }
                    handler.post(() -> suggestions.setAllContacts(contacts));
                } else {
                    handler.post(() -> session.showError(activity, status));
                }
            }
        });
    }

    /**
     * This is a linear scan of the editor's current members by user id; an empty member list finds
     * no match.
     */
    private static boolean isMember(int userId) {
        for (UserMailingList member : EditMailingListFragment.mailingLists) {
            if (member.getId_usuario() == userId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the picked contacts' ids, comma-separated; with none picked nothing is sent.
     */
    private void addPicked() {
        // This check runs before the token check, so Add with nothing picked does nothing at all.
        if (picked.getContacts().isEmpty()) {
            return;
        }
        Activity activity = getActivity();
        // The FragmentManager is taken now because popBackStack runs later, when the response
        // arrives.
        FragmentManager manager = getFragmentManager();
        SessionManager session = SessionManager.getInstance();
        if (session.getTokenText() == null) {
            Utilities.goToLogin(activity);
            return;
        }
        // ids and members are built from the same contacts in the same order, so the server rows
        // and the local rows match. For example, picks 5 then 9 send "5,9".
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<UserMailingList> members = new ArrayList<>();
        for (Contact contact : picked.getContacts()) {
            ids.add(String.valueOf(contact.getId_item()));
            // The member's name is nombre and apellido joined by one space.
            members.add(new UserMailingList(contact.getId_item(), contact.getCargo(),
                    contact.getNombre() + " " + contact.getApellido(), contact.getPicture(),
                    contact.getDominio(), contact.getIniciales()));
        }
        FormBody formBody = new FormBody.Builder()
                .add("uuid", MDTextApplication.getInstance().getUuid())
                .add("token", session.getTokenText())
                .add("accion", "anadirListasUsuario")
                .add("id_lista", String.valueOf(getArguments().getInt("id_list")))
                .add("id_usuario", TextUtils.join(",", ids))
                .add("key", AppConstants.getKeyApp())
                .build();
        session.newCall(textRequest(formBody)).enqueue(new Callback() {
            Handler handler = new Handler(activity.getMainLooper());

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                handler.post(() -> session.showError(activity, 0));
            }

            @Override
            public void onResponse(Call call, Response response) {
                int status = response.code();
                // The body is not needed, so it is closed right away.
                response.close();
                handler.post(() -> {
                    if (status == 200) {
                        // Members join the shared list only after a 200, so a failed request
                        // leaves the editor's list as it was.
                        EditMailingListFragment.mailingLists.addAll(members);
                        manager.popBackStack();
                    } else {
                        session.showError(activity, status);
                    }
                });
            }
        });
    }

    /**
     * Both requests here go to the same text.php address; only the form differs.
     */
    private static Request textRequest(FormBody formBody) {
        return new Request.Builder()
                .url(AppConstants.getHttpsPrefix() + AppConstants.getDomainText()
                        + AppConstants.getPathHandlerText() + "text.php")
                .post(formBody)
                .build();
    }
}
