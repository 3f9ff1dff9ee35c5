package com.mideno.fragmenu.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mideno.fragmenu.R;
import com.mideno.fragmenu.entity.EventVolunteerTakeUp;

import java.util.List;

public class TakeUpAdapter extends RecyclerView.Adapter<TakeUpAdapter.ViewHolder> {

    private List<EventVolunteerTakeUp> mData;
    private LayoutInflater mInflater;

    // data is passed into the constructor
    TakeUpAdapter(Context context, List<EventVolunteerTakeUp> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        
    }

    // inflates the row layout from xml when needed
    @Override
    public TakeUpAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.row_takeup_recycler, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(TakeUpAdapter.ViewHolder holder, int position) {
        EventVolunteerTakeUp takeUp = mData.get(position);
        holder.buildingTextName.setText(takeUp.getVolunteerEventTakeUp().getEmergencyCenter().getOrganisationName());
        holder.volunteerTextName.setText(takeUp.getVolunteerEventTakeUp().getUser().getName() + " " + takeUp.getVolunteerEventTakeUp().getUser().getSurname());
        holder.genderText.setText(takeUp.getVolunteerEventTakeUp().getUser().getGender());

    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }


    
    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView volunteerTextName;
        TextView buildingTextName;
        TextView genderText;

        ViewHolder(View itemView) {
            super(itemView);
            volunteerTextName = itemView.findViewById(R.id.volunteerTextName);
            buildingTextName = itemView.findViewById(R.id.buildingTextName);
            genderText = itemView.findViewById(R.id.genderText);
        }
    }

    // convenience method for getting data at a given position
    EventVolunteerTakeUp getItem(int id) {
        return mData.get(id);
    }

    // callback for clicks on a row
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
