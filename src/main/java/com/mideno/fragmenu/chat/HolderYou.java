package com.mideno.fragmenu.chat;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mideno.fragmenu.R;

/**
 * Row holder for a text message from the partner: the text and its time.
 */
public class HolderYou extends RecyclerView.ViewHolder {
    private TextView time;
    private TextView chatText;

    public HolderYou(View itemView) {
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
