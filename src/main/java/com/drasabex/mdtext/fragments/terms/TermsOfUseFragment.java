/*
 * Shows the static terms layout under its own toolbar. The toolbar is set as the action bar with
 * an up arrow, and the arrow pops the platform fragment back stack to return to the screen that
 * added this one.
 */
package com.drasabex.mdtext.fragments.terms;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.drasabex.mdtext.R;

/**
 * The terms of use, read only (the help list opens them with the argument "show" false).
 */
public class TermsOfUseFragment extends Fragment
{
    /**
     * Arguments set through setArguments are kept by the framework when the fragment is recreated.
     */
    public static TermsOfUseFragment newInstance(Bundle args)
    {
        TermsOfUseFragment fragment = new TermsOfUseFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_terms, container, false);

        Toolbar toolbar = view.findViewById(R.id.toolbar_terms);
        toolbar.setTitle(R.string.terms_of_use);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Lets the up arrow reach onOptionsItemSelected as android.R.id.home.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // Pops back to the screen that added this fragment.
            getActivity().getFragmentManager().popBackStack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
