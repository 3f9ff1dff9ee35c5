/*
 * Shows each pending friend request in a RecyclerView and lets the user accept it. The JWT and
 * logged-in value are read once from the default SharedPreferences when the adapter is built. The
 * accept button sends a POST through LifetimeApiAsyncTask, and on a "1" reply it asks the
 * ClickListener to remove the row. Row clicks and long clicks go to that same listener by adapter
 * position, and the checkbox mirrors the selection kept by SelectableAdapter.
 */
package com.mideno.fragmenu.lists;

import com.mideno.fragmenu.utilities.UtilVariables;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mideno.fragmenu.R;
import com.mideno.fragmenu.chat.FriendRequestList;
import com.mideno.fragmenu.utilities.AsyncTaskResult;
import com.mideno.fragmenu.utilities.LifetimeApiAsyncTask;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Lists the received friend requests with the sender's photo and name. The row's button accepts
 * the request; once the two are friends the listener removes the row. Row selection state comes
 * from SelectableAdapter.
 */
public class FriendRequestsAdapter extends SelectableAdapter<FriendRequestsAdapter.ViewHolder>
{
    /**
     * Stored by reference, not copied, so the indexOf lookups below see whatever the listener
     * removes from this same list.
     */
    private List<FriendRequestList> mArrayList;
    private final ViewHolder.ClickListener clickListener;
    private String jwt;
    private String loggedIn;

    public FriendRequestsAdapter(Context context, List<FriendRequestList> arrayList, ViewHolder.ClickListener clickListener)
    {
        mArrayList = arrayList;
        this.clickListener = clickListener;
        // Read only once, so a token saved later is not seen until a new adapter is built. When
        // nothing is stored, the fallback string becomes the token handed to every task.
        jwt = PreferenceManager.getDefaultSharedPreferences(context).getString("jwt", "defaultStringIfNothingFound");
        loggedIn = PreferenceManager.getDefaultSharedPreferences(context).getString("LoggedIn", "defaultStringIfNothingFound");
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_friend_request, parent, false);
        return new ViewHolder(view, clickListener);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position)
    {
        FriendRequestList request = mArrayList.get(position);
        holder.tvName.setText(request.getName());
        holder.tvLastChat.setText(request.getLastChat());
        // Both the checked state and the visibility are set on every bind, because a recycled
        // holder may still show the previous row's selection.
        holder.checked.setChecked(isSelected(position));
        holder.checked.setVisibility(isSelected(position) ? View.VISIBLE : View.GONE);

        // A null image keeps this default. A value starting with https is used as is, and any
        // other value, e.g. /img/a.png, becomes UtilVariables.URL + /img/a.png.
        String userPhotoURL = UtilVariables.URL + "/img/avatar_default.png";
        if (request.getImage() != null) {
            // relative image paths are served by the backend
            userPhotoURL = request.getImage().startsWith("https") ? request.getImage() : UtilVariables.URL + request.getImage();
        }
        Picasso.with(holder.userPhoto.getContext()).load(userPhotoURL).into(holder.userPhoto);

        holder.accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request is looked up when the button is clicked, not at bind time, because
                // rows above may have been removed since this holder was bound.
                final FriendRequestList accepted = mArrayList.get(holder.getAdapterPosition());
                // A new task is made for each click, because an AsyncTask instance can be executed
                // only once.
                LifetimeApiAsyncTask task = new LifetimeApiAsyncTask(jwt, false, "POST");
                task.taskResult = new AsyncTaskResult() {
                    @Override
                    public void postResult(String result, String url) {
                        // "1": the two are friends now
                        if ("1".equals(result) && clickListener != null) {
                            // The index is found again when the reply arrives, because the row may
                            // have moved while the request was running.
                            clickListener.removeAt(mArrayList.indexOf(accepted));
                        }
                    }
                };
                // The accepted user's id goes in the path, and loggedIn is passed as the task's
                // second parameter.
                task.execute(UtilVariables.URL + "/api/friends/add/" + accepted.getUser().getUserId(), loggedIn);
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return mArrayList.size();
    }

    /**
     * Forwards clicks and long clicks to the listener by adapter position.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView tvName, tvLastChat;
        public ImageView userPhoto;
        public CheckBox checked;
        public Button accept;
        private ClickListener listener;

        /**
         * removeAt receives the list index of the accepted request's row; the two click methods
         * receive adapter positions.
         */
        public interface ClickListener {
            void onItemClicked(int position);
            boolean onItemLongClicked(int position);
            void removeAt(int position);
            boolean onCreateOptionsMenu(Menu menu);
        }

        public ViewHolder(View itemView, ClickListener listener) {
            super(itemView);

            this.listener = listener;

            // Both listeners are set on the whole row view, so a tap outside the accept button
            // reaches onItemClicked.
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            tvName = itemView.findViewById(R.id.tv_user_name);
            tvLastChat = itemView.findViewById(R.id.tv_last_chat);
            userPhoto = itemView.findViewById(R.id.iv_user_photo);
            checked = itemView.findViewById(R.id.chk_list);
            accept = itemView.findViewById(R.id.accept_request);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row's layout
                // is pending, and that value is passed on unchanged.
                listener.onItemClicked(getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // With no listener, the long click is reported as not consumed.
            return listener != null && listener.onItemLongClicked(getAdapterPosition());
        }
    }
}
