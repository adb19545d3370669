/*
 * Shows a fixed list of help labels in a RecyclerView and turns a tap on a row into navigation.
 * Rows 0, 4 and 5 swap a fragment into the help container with a back-stack entry. Rows 1 to 3
 * launch VisualizeActivity on a web page whose URL is built from the HTTPS prefix and the session
 * domain. The action depends only on the row index, so the label array must list its entries in
 * that order. Rows past index 5 show their label but do nothing when tapped.
 */
package com.drasabex.mdtext.views.adapters;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drasabex.mdtext.R;
import com.drasabex.mdtext.auth.SessionManager;
import com.drasabex.mdtext.feedback.BugFragment;
import com.drasabex.mdtext.feedback.ProfileFragment;
import com.drasabex.mdtext.fragments.terms.TermsOfUseFragment;
import com.drasabex.mdtext.managers.VisualizeActivity;
import com.drasabex.mdtext.utils.AppConstants;

public class HelpListAdapter extends RecyclerView.Adapter<HelpListAdapter.HelpViewHolder> {

    /**
     * Used for its fragment manager in showFragment, and as the context and launcher in
     * openWebPage.
     */
    private Activity activity;
    /**
     * Row labels; their length is the item count and their order decides which action each row
     * triggers.
     */
    private String[] items;

    public HelpListAdapter(String[] items, Activity activity) {
        this.items = items;
        this.activity = activity;
    }

    @Override
    public HelpViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list, parent, false);
        return new HelpViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HelpViewHolder holder, final int position) {
        holder.label.setText(items[position]);

        // A new listener is set on every bind, replacing the one left from the holder's previous
        // position when it is recycled.
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Switches on the position captured at bind time. For example, tapping the third
                // row (position 2) opens Getting Started at prefix + domain +
                // static/html/started/mdtext/index.html.
                switch (position) {
                    case 0:
                        showFragment(new ProfileFragment(), "profile");
                        break;
                    case 1:
                        // The page path is appended straight to the domain read from the session
                        // at click time, with no separator added.
                        openWebPage("FAQ", AppConstants.getHttpsPrefix() + SessionManager.getInstance().getDomain() + "static/html/faq/mdtext/index.html");
                        break;
                    case 2:
                        openWebPage("Getting Started", AppConstants.getHttpsPrefix() + SessionManager.getInstance().getDomain() + "static/html/started/mdtext/index.html");
                        break;
                    case 3:
                        openWebPage("User Guide", AppConstants.getHttpsPrefix() + SessionManager.getInstance().getDomain() + "static/html/guide/mdtext/index.html");
                        break;
                    case 4:
                        showFragment(new BugFragment(), "report_in_issue");
                        break;
                    case 5:
                        // The terms fragment receives show=false in its arguments; what that flag
                        // changes is left to TermsOfUseFragment.
                        Bundle args = new Bundle();
                        args.putBoolean("show", false);
                        Fragment fragment = TermsOfUseFragment.newInstance(args);
                        showFragment(fragment, "terms_of_use");
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Replaces whatever R.id.fragment_container_help holds and records the change under name, so
     * Back returns to the previous content; commit only schedules the transaction.
     */
    private void showFragment(Fragment fragment, String name) {
        FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.fragment_container_help, fragment);
        transaction.addToBackStack(name);
        transaction.commit();
    }

    /**
     * Starts VisualizeActivity with a bundle carrying visualize=3, a title and a URL, the same
     * keys and mode value that MessageMailingListAdapter.openAttachment uses.
     */
    private void openWebPage(String title, String url) {
        Intent intent = new Intent(activity, VisualizeActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("visualize", 3);
        bundle.putString("title", title);
        bundle.putString("url", url);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    /**
     * Holds the single label view, looked up once per inflated row.
     */
    public class HelpViewHolder extends RecyclerView.ViewHolder {

        TextView label;

        public HelpViewHolder(View itemView) {
            super(itemView);

            label = (TextView)itemView.findViewById(R.id.text_item_list);
        }
    }
}
