/*
 * Feeds a list view with tones, showing each tone's getTitulo as the row text. A selection mark
 * appears on rows whose getDescripcion matches a fixed value, ignoring case. The adapter works on
 * its own copy of the data; setTones swaps in a fresh copy and tells the view to redraw.
 */
package com.drasabex.mdtext.views.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasabex.mdtext.R;
import com.drasabex.mdtext.models.setting.Tone;

import java.util.ArrayList;
import java.util.List;

public class ToneAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<Tone> tones;

    public ToneAdapter( List<Tone> data, Activity context) {
        this.tones = new ArrayList<>(data);
        this.activity = context;
    }

    public void setTones(ArrayList<Tone> data) {
        this.tones = new ArrayList<>(data);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.tones.size();
    }

    @Override
    public Object getItem(int position) {
        return this.tones.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are just positions, so they don't follow a tone across setTones calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Tone tone = tones.get(position);

        // Inflates only when no recycled view is offered; the child views are looked up again on
        // every call because no holder is cached.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            convertView = inflater.inflate(R.layout.item_tone, parent, false);
        }

        TextView title = (TextView) convertView.findViewById(R.id.name_item_tone);
        ImageView select = (ImageView) convertView.findViewById(R.id.select_item_tone);

        title.setText(tone.getTitulo());

        // Both branches set the visibility, so a reused row doesn't keep the previous tone's mark.
        if (tone.getDescripcion().equalsIgnoreCase("mdtextandroid")) {
            select.setVisibility(View.VISIBLE);
        } else {
            select.setVisibility(View.GONE);
        }

        return convertView;
    }
}
