/*
 * Shows the help screen: the app icon with rounded corners above a list of options built from the
 * option_help string array, under a toolbar that serves as the action bar. Views are looked up in
 * onCreateView and wired in onViewCreated. onActivityCreated enables the options menu so that
 * pressing the up arrow reaches onOptionsItemSelected, which finishes the host activity.
 */
package com.drasabex.mdtext.feedback;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.drasabex.mdtext.R;
import com.drasabex.mdtext.utils.Utilities;
import com.drasabex.mdtext.views.adapters.HelpListAdapter;
import com.drasabex.mdtext.views.widgets.DividerDecoration;

public class HelpFragment extends Fragment
{
    private RecyclerView optionsList;
    private ImageView iconView;
    private Toolbar toolbar;
    private HelpListAdapter optionsAdapter;
    private LinearLayoutManager layoutManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_help, container, false);

        optionsList = view.findViewById(R.id.options_help);
        iconView = view.findViewById(R.id.icon_help);
        toolbar = view.findViewById(R.id.toolbar_help);
        layoutManager = new LinearLayoutManager(getActivity());
        // The adapter receives the option strings from resources together with the host activity.
        optionsAdapter = new HelpListAdapter(
                getResources().getStringArray(R.array.option_help), getActivity());

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        optionsList.setLayoutManager(layoutManager);
        optionsList.addItemDecoration(new DividerDecoration(getActivity(), DividerDecoration.VERTICAL));
        optionsList.setItemAnimator(new DefaultItemAnimator());
        optionsList.setHasFixedSize(true);
        optionsList.setAdapter(optionsAdapter);

        Bitmap iconImage = BitmapFactory.decodeResource(getActivity().getResources(),
                R.drawable.mdtext_icon);

        // The decoded icon is passed through Utilities.toRoundedCorners before display.
        iconView.setImageBitmap(Utilities.toRoundedCorners(iconImage, 50));

        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Without this, selecting home or up would not be delivered to onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Adds no items, so the toolbar shows only the up arrow.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Up closes the whole activity instead of popping a fragment;
                // finishAfterTransition lets any activity transition play in reverse first.
                getActivity().finishAfterTransition();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
