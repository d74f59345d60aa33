/*
 * RecyclerView adapter that shows a fixed number of identical buttons and forwards each click to
 * the screen that hosts it. The host is recognised by the runtime type of the context passed in.
 * That type picks the button caption prefix in onBindViewHolder and the callback in the holder's
 * click listener. A context of any other type gets "Button N" captions, and its clicks do nothing.
 */
package com.DRASANO.app_layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class SimpleListAdapter extends RecyclerView.Adapter<SimpleListAdapter.MyViewHolder> {
    private final String TAG = this.getClass().getSimpleName();
    private Context context;
    private int count;
    private final int itemLayoutId;


    /**
     * The count is fixed at construction, and nothing in the adapter changes it afterwards.
     */
    public SimpleListAdapter(Context context, int itemLayoutId, int count) {
        this.context = context;
        this.count = count;
        this.itemLayoutId = itemLayoutId;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view is inflated without a parent, so it is not attached and the layout's root
        // layout parameters are not applied against the RecyclerView.
        View itemView = LayoutInflater.from(context).inflate(itemLayoutId, null);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        String title;
        // The caption is numbered from 1. For example, position 0 in SetPreFilter_Screen reads
        // "Filter 1", and position 2 in Access_Screen reads "Access Command 3".
        if (context instanceof SetPreFilter_Screen) {
            title = "Filter " + (position + 1);
        } else if (context instanceof Access_Screen) {
            title = "Access Command " + (position + 1);
        } else if (context instanceof SetAccessFilter_Screen) {
            title = "Access Filter " + (position + 1);
        } else {
            title = "Button " + (position + 1);
        }
        holder.button.setText(title);
    }

    @Override
    public int getItemCount() {
        return count;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private final Button button;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            button = itemView.findViewById(R.id.btnSimpleList);

            // Forwards the click to the hosting screen with the item's position
            button.setOnClickListener(view -> {
                // The position is read when the click happens, not when the holder is created, so
                // a recycled holder reports the item it currently shows.
                int index = MyViewHolder.this.getAdapterPosition();
                if (context instanceof Access_Screen) {
                    ((Access_Screen) context).onAccessCommandButtonClick(index);
                } else if (context instanceof SetPreFilter_Screen) {
                    ((SetPreFilter_Screen) context).onFilterClick(index);
                } else if (context instanceof SetAccessFilter_Screen) {
                    ((SetAccessFilter_Screen) context).onAccessFilterButtonClick(index);
                }

            });
        }
    }

}
