/*
 * Shows a list of Contact rows in a RecyclerView, each with a name and an image taken from a local
 * resource id. It uses the same SelectableAdapter base and click forwarding as ChatAdapter, but
 * binds no selection state into its rows. Each ViewHolder passes clicks and long clicks, with the
 * adapter position, to the ClickListener given to the constructor.
 */
package com.mideno.fragmenu.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mideno.fragmenu.R;
import com.mideno.fragmenu.chat.Contact;

import java.util.List;

public class ContactAdapter extends SelectableAdapter<ContactAdapter.ViewHolder>
{
    private ViewHolder.ClickListener clickListener;
    private List<Contact> mArrayList;
    private Context mContext;

    public ContactAdapter(Context context, List<Contact> arrayList, ViewHolder.ClickListener clickListener)
    {
        mArrayList = arrayList;
        mContext = context;
        this.clickListener = clickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The null root drops the XML root's layout params, so the LayoutManager's defaults apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_contact, null);
        return new ViewHolder(view, clickListener);
    }

    @Override
    public void onBindViewHolder(ContactAdapter.ViewHolder holder, int position) {
        holder.tvName.setText(mArrayList.get(position).getName());
        // getImage is passed to setImageResource, so for contacts it must be a drawable resource
        // id, not a URL as in chat rows.
        holder.userPhoto.setImageResource(mArrayList.get(position).getImage());
    }

    @Override
    public int getItemCount()
    {
        return mArrayList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
    {
        public TextView tvName;
        public ImageView userPhoto;
        private ClickListener listener;

        /**
         * Declared separately from ChatAdapter.ViewHolder.ClickListener even though it has the
         * same three methods. A screen implementing one does not thereby implement the other.
         */
        public interface ClickListener
        {
            void onItemClicked(int position);
            boolean onItemLongClicked(int position);
            boolean onCreateOptionsMenu(Menu menu);
        }

        public ViewHolder(View itemView, ClickListener listener)
        {
            super(itemView);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            this.listener = listener;

            tvName = itemView.findViewById(R.id.tv_user_name);
            userPhoto = itemView.findViewById(R.id.iv_user_photo);
        }

        @Override
        public void onClick(View view)
        {
            if (listener != null)
            {
                // Can receive NO_POSITION (-1) when the row is no longer bound to an item.
                listener.onItemClicked(getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View view)
        {
            // True consumes the long press and suppresses the click that would otherwise follow.
            // False is returned when there is no listener.
            return listener != null && listener.onItemLongClicked(getAdapterPosition());
        }
    }
}
