package com.mideno.fragmenu.chat;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mideno.fragmenu.R;

/**
 * Row holder for the logged-in user's own text message: the text and its time.
 */
public class HolderMe extends RecyclerView.ViewHolder {
    private TextView time;
    private TextView chatText;

    public HolderMe(View itemView) {
        super(itemView);
        time = itemView.findViewById(R.id.time);
        chatText = itemView.findViewById(R.id.text);
    }

    public TextView getTime() {
        return time;
    }

    public TextView getChatText() {
        return chatText;
    }
}
