package com.mideno.fragmenu.utilities;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays a raw sound resource once and releases the player when it ends. Can be called from any
 * thread.
 */
public class AudioPlayer {

    public void play(Context context, int rawResId) {
        MediaPlayer mediaPlayer = MediaPlayer.create(context, rawResId);
        // create gives null when the sound cannot be prepared.
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        mediaPlayer.start();
    }
}
