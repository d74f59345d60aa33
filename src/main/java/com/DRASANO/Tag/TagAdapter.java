/*
 * Shows each Tag as a plain ListView row that holds only its UII. getView reuses the recycled row
 * when the list supplies one and inflates tag_report_list_item only when it does not, then writes
 * the tag's UII into the uii TextView; a null UII leaves that text empty.
 */
package com.DRASANO.Tag;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.DRASANO.app_layout.R;

import java.util.ArrayList;

public class TagAdapter extends ArrayAdapter<Tag> {

    private static final String LOG_TAG = TagAdapter.class.getSimpleName();

    public TagAdapter(Activity context, ArrayList<Tag> tags) {
        super(context, R.layout.tag_report_list_item, tags);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View listItemView = convertView;
        if (listItemView == null) {
            listItemView = LayoutInflater.from(getContext()).inflate(
                    R.layout.tag_report_list_item, parent, false);
        }

        Tag currentTag = getItem(position);

        TextView uiiTextView = listItemView.findViewById(R.id.uii);
        uiiTextView.setText(currentTag.getUIIData());

       return listItemView;
    }
}
