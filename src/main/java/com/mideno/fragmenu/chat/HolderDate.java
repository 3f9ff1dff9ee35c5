package com.mideno.fragmenu.chat;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mideno.fragmenu.R;

/**
 * Row holder for the date that starts a new day of a conversation.
 */
public class HolderDate extends RecyclerView.ViewHolder {
    private TextView date;

    public HolderDate(View itemView) {
        super(itemView);
        date = itemView.findViewById(R.id.date);
    }

    public TextView getDate() {
        return date;
    }
}
