/*
 * Caches the time label and the voice player view of a chat row that holds an audio message. Both
 * are looked up once in the constructor so the adapter can bind them without repeated findViewById
 * calls. The setters replace the cached references.
 */
package com.mideno.fragmenu.chat;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mideno.fragmenu.R;

import me.jagar.chatvoiceplayerlibrary.VoicePlayerView;

public class HolderMusicMe extends RecyclerView.ViewHolder {
    private VoicePlayerView voicePlayerView;
    private TextView time;


    /**
     * The row layout must contain the ids tv_time and voicePlayerView, or the fields are left
     * null.
     */
    public HolderMusicMe(View itemView) {
        super(itemView);
        time =  itemView.findViewById(R.id.tv_time);
        voicePlayerView =itemView.findViewById(R.id.voicePlayerView);

    }

    public VoicePlayerView getVoicePlayerView() {
        return voicePlayerView;
    }

    public void setVoicePlayerView(VoicePlayerView voicePlayerView) {
        this.voicePlayerView = voicePlayerView;
    }

    public TextView getTime() {
        return time;
    }

    public void setTime(TextView time) {
        this.time = time;
    }
}
