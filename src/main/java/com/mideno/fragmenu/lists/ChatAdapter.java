/*
 * Binds a list of Chat rows to a RecyclerView, showing each row's name, time, last message, online
 * dot and avatar. A checkbox is shown only on rows that SelectableAdapter's isSelected reports as
 * selected. Each ViewHolder forwards clicks and long clicks, with the adapter position, to the
 * ClickListener given to the constructor. Avatars load through Picasso, either from a value
 * beginning with https or from UtilVariables.URL plus a relative path, with a default avatar when
 * the chat has no image. The Context parameter is accepted but not stored.
 */
package com.mideno.fragmenu.lists;

import com.mideno.fragmenu.utilities.UtilVariables;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mideno.fragmenu.R;
import com.mideno.fragmenu.chat.Chat;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ChatAdapter extends SelectableAdapter<ChatAdapter.ViewHolder>
{
    private List<Chat> mArrayList;
    /**
     * Shared by every ViewHolder this adapter creates.
     */
    private final ViewHolder.ClickListener clickListener;

    public ChatAdapter(Context context, List<Chat> arrayList, ViewHolder.ClickListener clickListener)
    {
        mArrayList = arrayList;
        this.clickListener = clickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Inflating with a null root drops the row's XML root layout params, so the
        // LayoutManager's default params apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat, null);
        return new ViewHolder(view, clickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // On every bind, when the API level is above 8, this replaces the current thread's
        // StrictMode policy with one that permits every operation, including network access.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();

            StrictMode.setThreadPolicy(policy);
        }
        holder.tvName.setText(mArrayList.get(position).getName());

        // Holders are recycled, so both branches must set the checked state and the visibility.
        // Otherwise a reused row would keep the previous row's checkbox.
        if (isSelected(position))
        {
            holder.checked.setChecked(true);
            holder.checked.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.checked.setChecked(false);
            holder.checked.setVisibility(View.GONE);
        }

        holder.tvTime.setText(mArrayList.get(position).getTime());
        // GONE rather than INVISIBLE, so an offline row gives up the dot's space.
        holder.itemView.findViewById(R.id.iv_online).setVisibility(mArrayList.get(position).getOnline() ? View.VISIBLE : View.GONE);
        String userPhotoURL;

        if(mArrayList.get(position).getImage()!=null) {
            // Only a value starting with https is used as is. Anything else, plain http included,
            // gets UtilVariables.URL prepended; for example a relative /img/a.png becomes
            // UtilVariables.URL + "/img/a.png".
            if(mArrayList.get(position).getImage().startsWith("https")){
                userPhotoURL = mArrayList.get(position).getImage();
            }  else {
                // relative image paths are served by the backend
                userPhotoURL = UtilVariables.URL + mArrayList.get(position).getImage();
            }

            Picasso.with(holder.userPhoto.getContext()).load(userPhotoURL).into(holder.userPhoto);
        } else{
            Picasso.with(holder.userPhoto.getContext()).load(UtilVariables.URL + "/img/avatar_default.png").into(holder.userPhoto);
        }

        // getLastChat() must not be null here, since startsWith is called on its result.
        if(mArrayList.get(position).getLastChat().startsWith("You"))
        {
            holder.tvLastChat.setTypeface(null, Typeface.BOLD);
            holder.tvLastChat.setText(mArrayList.get(position).getLastChat());
        }
        else
        {
            holder.tvLastChat.setTypeface(null,Typeface.BOLD);
            holder.tvLastChat.setText(mArrayList.get(position).getLastChat());
        }
    }

    @Override
    public int getItemCount()
    {
        return mArrayList.size();
    }

    /**
     * Caches one row's child views once at creation, so binding does no repeated lookups, and
     * routes the row's clicks to the listener.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView tvName, tvTime, tvLastChat;
        public ImageView userPhoto;
        public CheckBox checked;
        private ClickListener listener;
        public boolean online = false;

        /**
         * Implemented by the screen that owns the list. The holder itself calls only onItemClicked
         * and onItemLongClicked.
         */
        public interface ClickListener {
            void onItemClicked(int position);
            boolean onItemLongClicked(int position);
            boolean onCreateOptionsMenu(Menu menu);
        }

        public ViewHolder(View itemView, ClickListener listener) {
            super(itemView);

            this.listener = listener;

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            tvName = itemView.findViewById(R.id.tv_user_name);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvLastChat = itemView.findViewById(R.id.tv_last_chat);
            userPhoto = itemView.findViewById(R.id.iv_user_photo);
            checked = itemView.findViewById(R.id.chk_list);

        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                // getAdapterPosition can return RecyclerView.NO_POSITION (-1), for example after
                // the item was removed, and that value is passed on unchecked.
                listener.onItemClicked(getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Returning true consumes the long press, so no ordinary click follows it. With no
            // listener this returns false.
            return listener != null && listener.onItemLongClicked(getAdapterPosition());
        }
    }
}
