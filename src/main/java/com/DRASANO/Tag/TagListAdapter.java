/*
 * Feeds a RecyclerView with Tags, using DiffUtil to match rows by UII and to send only changed
 * fields to existing rows. When a new list is submitted, items with equal UIIs are matched, and
 * those whose product count differs get a Bundle payload naming the changed fields. TagVH then
 * rewrites just those TextViews instead of rebinding the whole row. Stable ids come from the UII's
 * hash, and each holder remembers the Tag it last bound, so a row click reports the current tag to
 * the optional listener.
 */
package com.DRASANO.Tag;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.DRASANO.app_layout.R;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class TagListAdapter extends ListAdapter<Tag, TagListAdapter.TagVH> {

    public interface OnItemClickListener { void onItemClick(Tag tag); }

    private static final DiffUtil.ItemCallback<Tag> DIFF =
            new DiffUtil.ItemCallback<Tag>() {
                @Override public boolean areItemsTheSame(Tag oldItem, Tag newItem) {
                    // A null UII matches only another null UII, so all tags without a UII share
                    // one identity.
                    return safeEq(oldItem.getUIIData(), newItem.getUIIData());
                }
                @Override public boolean areContentsTheSame(Tag oldItem, Tag newItem) {
                    // Peak RSSI is not compared here. DiffUtil consults getChangePayload only when
                    // this returns false, so the rssi key is added only when productCount has also
                    // changed.
                    return safeEq(oldItem.getUIIData(), newItem.getUIIData())
                            && oldItem.getProductCount() == newItem.getProductCount();
                }
                @Override
                public Object getChangePayload(Tag oldItem, Tag newItem) {
                    Bundle b = new Bundle();
                    if (oldItem.getProductCount() != newItem.getProductCount()) {
                        b.putInt("productCount", newItem.getProductCount());
                    }
                    if (oldItem.getPeakRSSI() != newItem.getPeakRSSI()) {
                        b.putInt("rssi", newItem.getPeakRSSI());
                    }
                    // Returning null instead of an empty Bundle makes RecyclerView do a full bind
                    // with no payloads.
                    return b.size() == 0 ? null : b;
                }
                private boolean safeEq(String a, String b) {
                    return a == null ? b == null : a.equals(b);
                }
            };

    private final OnItemClickListener onItemClick;

    public TagListAdapter(@Nullable OnItemClickListener onItemClick) {
        super(DIFF);
        // Stable ids must be enabled before the adapter is attached, and setting them in the
        // constructor ensures that; the ids then come from getItemId.
        setHasStableIds(true);
        this.onItemClick = onItemClick;
    }

    @Override public long getItemId(int position) {
        Tag t = getItem(position);
        // Example: a tag at position 3 with a null UII gets id 3, while a tag with UII "ABC" gets
        // "ABC".hashCode() wherever it sits.
        return (t.getUIIData() != null) ? t.getUIIData().hashCode() : position;
    }

    @NonNull @Override
    public TagVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.tag_report_list_item_inventory, parent, false);
        return new TagVH(v, onItemClick);
    }

    @Override
    public void onBindViewHolder(@NonNull TagVH holder, int position) {
        holder.bindFull(getItem(position));
    }

    @Override
    public void onBindViewHolder(@NonNull TagVH holder, int position, @NonNull List<Object> payloads) {
        // An empty payload list means a full rebind, for example for a new row. Otherwise only the
        // first payload is read, and it is cast to the Bundle that getChangePayload built.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            Bundle b = (Bundle) payloads.get(0);
            holder.bindPartial(getItem(position), b);
        }
    }

    /** Keep views cached; never inflate inside bind. */
    static class TagVH extends RecyclerView.ViewHolder {
        private final TextView uii;
        private final TextView rssi;
        private final TextView productCount;
        private Tag bound;

        /**
         * The click listener is installed once per holder and reads bound at click time, so a
         * recycled row reports whichever tag it shows now. Clicks before the first bind are
         * ignored.
         */
        TagVH(View itemView, @Nullable OnItemClickListener onItemClick) {
            super(itemView);
            uii = itemView.findViewById(R.id.uii);
            rssi = itemView.findViewById(R.id.rssi);
            productCount = itemView.findViewById(R.id.productCount);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (bound != null && onItemClick != null) onItemClick.onItemClick(bound);
                }
            });
        }

        void bindFull(Tag t) {
            bound = t;
            uii.setText(t.getUIIData());
            rssi.setText(getRSSIDisplayStr(t));
            productCount.setText(String.valueOf(t.getProductCount()));
        }

        /**
         * Also updates bound, so clicks after a partial update report the newer Tag object.
         */
        void bindPartial(Tag t, Bundle payload) {
            bound = t;
            if (payload.containsKey("productCount")) {
                productCount.setText(String.valueOf(t.getProductCount()));
            }
            if (payload.containsKey("rssi")) {
                rssi.setText(getRSSIDisplayStr(t));
            }
        }

        /**
         * Divides peakRSSI by 100: -6550 shows as "-65.5", while INVALID (-1) shows "N/A".
         */
        String getRSSIDisplayStr(Tag t) {
             String ret = "N/A";
            if (t.getPeakRSSI() != Tag.INVALID) {
                ret = String.valueOf(t.getPeakRSSI() / 100.0);

            }
            return ret;
        }

    }
}
