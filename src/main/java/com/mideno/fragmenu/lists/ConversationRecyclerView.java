/*
 * Renders one conversation in a RecyclerView with five row kinds: a date separator, incoming and
 * outgoing text messages, and incoming and outgoing voice messages. Each ChatData's string type
 * picks an int view type; onCreateViewHolder maps that to a layout and holder, and
 * onBindViewHolder maps it to a configure method. Incoming rows show the other party's picture
 * from the url given to the constructor. Voice rows play audio at UtilVariables.URL plus the
 * message text. addItem appends messages and redraws the whole list.
 */
package com.mideno.fragmenu.lists;

import com.mideno.fragmenu.utilities.UtilVariables;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.mideno.fragmenu.R;
import com.mideno.fragmenu.chat.ChatData;
import com.mideno.fragmenu.chat.HolderDate;
import com.mideno.fragmenu.chat.HolderMe;
import com.mideno.fragmenu.chat.HolderMusicMe;
import com.mideno.fragmenu.chat.HolderMusicYou;
import com.mideno.fragmenu.chat.HolderYou;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class ConversationRecyclerView extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    /**
     * onCreateViewHolder and onBindViewHolder both switch on these view-type codes, so the codes
     * must stay distinct and match what getItemViewType returns.
     */
    private final int DATE = 0;
    private final int YOU = 1;
    private final int ME = 2;
    private final int MUSIC_YOU = 3;
    private final int MUSIC_ME = 4;
    private List<ChatData> items;
    private MediaPlayer mPlayer;
    private String imageUrl;
    private Bitmap bitmapFromURL;

    /**
     * The list is stored, not copied, so addItem also grows the caller's list.
     */
    public ConversationRecyclerView(Context mContext, List<ChatData> items, String url) {
        this.mContext = mContext;
        this.items = items;
        this.imageUrl = url;
        // Downloads on a thread of its own: adapters are built on the main thread, where Android
        // throws NetworkOnMainThreadException for network use.
        new Thread(() -> bitmapFromURL = getBitmapFromURL(url)).start();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Types are compared as strings: "0" is a date, "1" incoming text, "2" outgoing text, "3"
        // incoming voice and "4" outgoing voice. For example, "2" yields ME. A null type or any
        // other string yields -1.
        if(items.get(position).getType()!=null){
            System.out.println("fere");
            if(items.get(position).getType().equals("0")){
                System.out.println("fere date");
                return DATE;
            } else if(items.get(position).getType().equals("1")){
                return YOU;
            } else if(items.get(position).getType().equals("2")){
                return ME;
            } else if(items.get(position).getType().equals("3")) {
                return MUSIC_YOU;
            } else if(items.get(position).getType().equals("4")) {
                return MUSIC_ME;
            }
        }
        return  -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case DATE:
                // Passing the parent with attach set to false applies the XML layout params
                // without adding the view, since RecyclerView attaches rows itself.
                view = layoutInflater.inflate(R.layout.layout_holder_date, parent, false);
                viewHolder = new HolderDate(view);
                break;
            case YOU:
                view = layoutInflater.inflate(R.layout.layout_holder_you, parent, false);
                ImageView profileImage = view.findViewById(R.id.profileImageChat);
                // The picture is loaded when the holder is created, not on each bind. This works
                // because every incoming row shows the same image, and recycled holders keep it.
                if(imageUrl!=null) Picasso.with(profileImage.getContext()).load(imageUrl).into(profileImage);
                viewHolder = new HolderYou(view);
                break;
            case MUSIC_YOU:
                view = layoutInflater.inflate(R.layout.layout_holder_music_incoming, parent, false);
                ImageView profileImageMusicYou = view.findViewById(R.id.profileImageChat);
                if(imageUrl!=null) Picasso.with(profileImageMusicYou.getContext()).load(imageUrl).into(profileImageMusicYou);
                viewHolder = new HolderMusicYou(view);
                break;
            case ME:
                view = layoutInflater.inflate(R.layout.layout_holder_me, parent, false);
                viewHolder = new HolderMe(view);
                break;
            case MUSIC_ME:
                view = layoutInflater.inflate(R.layout.layout_holder_music_outgoing, parent, false);
                viewHolder = new HolderMusicMe(view);
                break;
        }
        return viewHolder;
    }

    /**
     * notifyDataSetChanged rebinds every visible row, not just the appended ones. Like all adapter
     * notifications, it must run on the main thread.
     */
    public void addItem(List<ChatData> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void addItem(ChatData chatData) {
        this.items.add(chatData);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Each cast matches because onCreateViewHolder built the holder class for the same view
        // type. The configure method numbers do not follow the type codes: ME uses
        // configureViewHolder5 and MUSIC_ME uses configureViewHolder4.
        switch (holder.getItemViewType()) {
            case DATE:
                configureViewHolder1((HolderDate) holder, position);
                break;
            case YOU:
                configureViewHolder2((HolderYou) holder, position);
                break;
            case MUSIC_YOU:
                configureViewHolder3((HolderMusicYou) holder, position);
                break;
            case ME:
                configureViewHolder5((HolderMe) holder, position);
                break;
            case MUSIC_ME:
                configureViewHolder4((HolderMusicMe) holder, position);
                break;
        }
    }

    private void configureViewHolder3(HolderMusicYou vh3, int position) {
        vh3.getTime().setText(items.get(position).getTime());
        // The message text holds a path relative to the backend. For example, text /audio/a.mp3
        // plays UtilVariables.URL + "/audio/a.mp3".
        vh3.getVoicePlayerView().setAudio(UtilVariables.URL + items.get(position).getText());
    }

    private void configureViewHolder4(HolderMusicMe vh4, int position) {
        vh4.getTime().setText(items.get(position).getTime());
        vh4.getVoicePlayerView().setAudio(UtilVariables.URL + items.get(position).getText());
    }

    private void configureViewHolder5(HolderMe vh5, int position) {
        vh5.getTime().setText(items.get(position).getTime());
        vh5.getChatText().setText(items.get(position).getText());
    }

    private void configureViewHolder2(HolderYou vh2, int position) {
        vh2.getTime().setText(items.get(position).getTime());
        vh2.getChatText().setText(items.get(position).getText());
    }

    private void configureViewHolder1(HolderDate vh1, int position) {
        // Date rows carry their separator label in the message text field.
        vh1.getDate().setText(items.get(position).getText());
    }


    /**
     * Opens an HttpURLConnection and decodes the response body with BitmapFactory. It returns null
     * when the url is null, when an IOException occurs, or when decodeStream cannot decode the
     * data. The call blocks on the network, which is why the constructor runs it on a separate
     * thread.
     */
    public static Bitmap getBitmapFromURL(String strURL) {
        if(strURL!=null) {
            try {
                URL url = new URL(strURL);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                Bitmap myBitmap = BitmapFactory.decodeStream(input);
                Log.e("Bitmap", "returned");
                return myBitmap;
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("Exception", e.getMessage());
                return null;
            }
        }
        return null;
    }

}
