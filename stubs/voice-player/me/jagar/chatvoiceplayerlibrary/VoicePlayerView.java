/*
 * Stand-in for ChatVoicePlayer's VoicePlayerView (me.jagar.chatvoiceplayerlibrary), which no
 * registry serves here: a plain horizontal view (usable from XML) with a play/pause button and a
 * label. Play streams the audio set by setAudio(url) with android.media.MediaPlayer (prepared
 * asynchronously, started when prepared); the label shows its length, or that it cannot be played.
 */
package me.jagar.chatvoiceplayerlibrary;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.Locale;

/**
 * This stub shows only a play/pause button and a duration label and ignores any XML attributes
 * beyond what LinearLayout reads, unlike the library's view, which also has a seek bar and its own
 * styling attributes; a bad URL or a playback error shows "--:--" and releases the player, so the
 * next tap retries from scratch.
 */
public class VoicePlayerView extends LinearLayout {

    private static final String TAG = "VoicePlayerView";

    private final ImageButton playPause;
    private final TextView label;
    private String audioUrl;
    private MediaPlayer mediaPlayer;
    private boolean prepared;

    public VoicePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        playPause = new ImageButton(context);
        playPause.setImageResource(android.R.drawable.ic_media_play);
        playPause.setOnClickListener(v -> togglePlay());
        label = new TextView(context);
        label.setText("0:00");
        addView(playPause);
        addView(label);
    }

    public void setAudio(String audioUrl) {
        release();
        this.audioUrl = audioUrl;
        label.setText("0:00");
    }

    private void togglePlay() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(player -> {
                prepared = true;
                label.setText(formatTime(player.getDuration()));
                start();
            });
            mediaPlayer.setOnCompletionListener(player -> playPause.setImageResource(android.R.drawable.ic_media_play));
            mediaPlayer.setOnErrorListener((player, what, extra) -> {
                failed("MediaPlayer error " + what + "/" + extra);
                return true;
            });
            try {
                mediaPlayer.setDataSource(audioUrl);
                mediaPlayer.prepareAsync();
                playPause.setImageResource(android.R.drawable.ic_media_pause);
            } catch (IOException | RuntimeException e) {
                failed(e.toString());
            }
        } else if (!prepared) {
            return;
        } else if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playPause.setImageResource(android.R.drawable.ic_media_play);
        } else {
            start();
        }
    }

    private void start() {
        mediaPlayer.start();
        playPause.setImageResource(android.R.drawable.ic_media_pause);
    }

    private void failed(String reason) {
        Log.w(TAG, "cannot play " + audioUrl + ": " + reason);
        release();
        label.setText("--:--");
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        playPause.setImageResource(android.R.drawable.ic_media_play);
    }

    private static String formatTime(int milliseconds) {
        int seconds = Math.max(0, milliseconds) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    protected void onDetachedFromWindow() {
        release();
        super.onDetachedFromWindow();
    }
}
