/*
 * Adapts a list of DataModel to a ListView with two row layouts and picks one per row.
 * getViewTypeCount and getItemViewType make the list recycle a view only for rows of the same
 * kind. getView then fills the matching views and loads AED photos through Picasso.
 */
package com.mideno.fragmenu.lists;

import com.mideno.fragmenu.utilities.UtilVariables;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mideno.fragmenu.R;
import com.mideno.fragmenu.entity.DataModel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Lists DataModel rows: an SMS contact (name, phone) as row_item_sms, an AED (name, description,
 * city, photo) as row_item_aed. A row with a phone is a contact.
 */
public class CustomAdapter extends ArrayAdapter<DataModel> {

    public CustomAdapter(ArrayList<DataModel> data, Context context) {
        // The layout given to super is never used by getView below, which inflates its own layout
        // for each row kind.
        super(context, R.layout.row_item_sms, data);
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values getItemViewType returns, 0 and 1. Otherwise a recycled view
        // could be handed to the wrong kind of row.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is a contact and type 1 an AED. A row whose phone is an empty but non-null string
        // still counts as a contact.
        return getItem(position).getPhone() != null ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DataModel dataModel = getItem(position);
        boolean sms = getItemViewType(position) == 0;
        // Inflates only when nothing is recycled. A recycled view always has this row's type, so
        // its ids match the branch below.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(sms ? R.layout.row_item_sms : R.layout.row_item_aed, parent, false);
        }
        TextView name = convertView.findViewById(R.id.name);
        name.setText(dataModel.getName());
        if (sms) {
            TextView phone = convertView.findViewById(R.id.phone);
            phone.setText(dataModel.getPhone());
        } else {
            TextView description = convertView.findViewById(R.id.description);
            TextView city = convertView.findViewById(R.id.city);
            ImageView photo = convertView.findViewById(R.id.photo);
            description.setText(dataModel.getDescription());
            city.setText(dataModel.getCity());
            // The photo is a server path, as on the AED details screen.
            if (dataModel.getPhoto() != null) {
                // If the load fails, Picasso shows the defibrillator drawable, the same image used
                // when no photo is set.
                Picasso.with(getContext()).load(UtilVariables.URL + dataModel.getPhoto()).error(R.drawable.defibrillator).into(photo);
            } else {
                photo.setImageResource(R.drawable.defibrillator);
            }
        }
        return convertView;
    }
}
