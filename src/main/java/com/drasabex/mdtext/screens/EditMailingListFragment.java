package com.drasabex.mdtext.screens;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drasabex.mdtext.R;
import com.drasabex.mdtext.models.chat.UserMailingList;
import com.drasabex.mdtext.views.adapters.EditMailingListAdapter;

import java.util.ArrayList;

/**
 * One mailing list's title and members (EditMailingListAdapter). A list without category
 * ("id_category" empty) is the user's own: long-press deletes a member and Add participants opens
 * AddParticipantsFragment; a list with a category is read only.
 */
public class EditMailingListFragment extends Fragment {
    /** The members shown; the adapters remove deleted ones and add new ones here. */
    public static ArrayList<UserMailingList> mailingLists;
    public static String mailingListTitle;

    /**
     * @param args id_category and id_list
     */
    public static EditMailingListFragment newInstance(Bundle args) {
        EditMailingListFragment fragment = new EditMailingListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_mailing_list, container, false);
        boolean own = getArguments().getString("id_category").isEmpty();
        int listId = getArguments().getInt("id_list");
        ((TextView) view.findViewById(R.id.title_edit_mailing_list)).setText(mailingListTitle);
        RecyclerView members = view.findViewById(R.id.recyclerView_edit_mailing_list);
        members.setLayoutManager(new LinearLayoutManager(getActivity()));
        members.setAdapter(new EditMailingListAdapter(mailingLists, getActivity(), listId, own));

        View add = view.findViewById(R.id.add_participants_edit_mailing_list);
        if (own) {
            add.setOnClickListener((View v) -> addParticipants(listId));
        } else {
            add.setVisibility(View.GONE);
        }
        return view;
    }

    private void addParticipants(int listId) {
        Bundle args = new Bundle();
        args.putInt("id_list", listId);
        AddParticipantsFragment fragment = new AddParticipantsFragment();
        fragment.setArguments(args);
        getFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.fragment_container_text, fragment)
                .addToBackStack(null)
                .commit();
    }
}
