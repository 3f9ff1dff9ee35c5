/*
 * Binds each EmergencyCenter of the given list to a row showing its name, "address, city" and a
 * logo that Picasso loads, with an error image when loading fails. The one ClickListener is handed
 * to every ViewHolder. The ViewHolder turns taps and long taps into the row's adapter position, so
 * the caller looks the center up in its own list. The list reference is kept as passed, so changes
 * made to it appear after the caller notifies the adapter.
 */
package com.mideno.fragmenu.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mideno.fragmenu.R;
import com.mideno.fragmenu.entity.EmergencyCenter;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Lists the emergency centers with logo, name and address. Clicks and long clicks go to the
 * listener by list position.
 */
public class EmergencyCenterListAdapter extends RecyclerView.Adapter<EmergencyCenterListAdapter.ViewHolder> {
    private Context mContext;
    private List<EmergencyCenter> mArrayList;
    private final ViewHolder.ClickListener clickListener;

    /**
     * clickListener may be null; the ViewHolder then ignores taps and reports long taps as
     * unhandled.
     */
    public EmergencyCenterListAdapter(Context context, List<EmergencyCenter> arrayList, ViewHolder.ClickListener clickListener) {
        mContext = context;
        mArrayList = arrayList;
        this.clickListener = clickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_emergency_center, parent, false);
        return new ViewHolder(view, clickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        EmergencyCenter emergencyCenter = mArrayList.get(position);
        holder.tvName.setText(emergencyCenter.getOrganisationName());
        holder.tvAddress.setText(emergencyCenter.getAddress() + ", " + emergencyCenter.getCity());
        // The image is loaded by Picasso into the row's ImageView; ic_error is shown when the
        // photo can't be loaded.
        Picasso.with(mContext).load(emergencyCenter.getPhoto()).error(R.drawable.ic_error).into(holder.logo);
    }

    @Override
    public int getItemCount() {
        return mArrayList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView tvName, tvAddress;
        public ImageView logo;
        private ClickListener listener;

        public interface ClickListener {
            void onItemClicked(int position);
            boolean onItemLongClicked(int position);
        }

        public ViewHolder(View itemView, ClickListener listener) {
            super(itemView);
            this.listener = listener;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            tvName = itemView.findViewById(R.id.tv_center_name);
            tvAddress = itemView.findViewById(R.id.tv_center_address);
            logo = itemView.findViewById(R.id.iv_center_logo);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                // getAdapterPosition() is the item's current index in the adapter, which matches
                // mArrayList as long as the list and adapter are kept in step.
                listener.onItemClicked(getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Returning true marks the long tap as handled; with no listener the result is false,
            // and the view treats the long tap as unhandled.
            return listener != null && listener.onItemLongClicked(getAdapterPosition());
        }
    }
}
