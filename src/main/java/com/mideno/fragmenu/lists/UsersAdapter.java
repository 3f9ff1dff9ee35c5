/*
 * Binds a list of users to a RecyclerView and supports text search over full names. Two lists
 * share the work: users keeps every entry and is what the filter scans, while filteredUsers is
 * what rows, the item count and clicks read. The Filter builds a new list in performFiltering,
 * which runs off the main thread, and publishResults swaps it in on the main thread.
 */
package com.mideno.fragmenu.lists;

import com.mideno.fragmenu.utilities.UtilVariables;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mideno.fragmenu.R;
import com.mideno.fragmenu.entity.User;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists users with name and photo. getFilter() narrows the list to the users whose name contains
 * the search text; a tap hands the user to SelectedUser.
 */
public class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.ViewHolder> implements Filterable
{
    private List<User> users;
    private List<User> filteredUsers;
    private SelectedUser selectedUser;

    public interface SelectedUser
    {
        void selectedUser(User user);
    }

    /**
     * The list is null until the server has answered; that shows as an empty list.
     */
    public UsersAdapter(ArrayList<User> users, SelectedUser selectedUser)
    {
        // A null list is replaced by an empty one, so getItemCount and the filter never
        // dereference null.
        this.users = users != null ? users : new ArrayList<User>();
        // Starts as the same list object as users, so every user is shown before any search.
        this.filteredUsers = this.users;
        this.selectedUser = selectedUser;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_contact, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        User user = filteredUsers.get(position);
        // A missing name or surname prints as the text null, e.g. "Ann null".
        holder.tvName.setText(user.getName() + " " + user.getSurname());
        // relative photo paths are served by the backend; none shows the default avatar
        String photo = user.getPhoto() == null ? UtilVariables.URL + "/img/avatar_default.png"
                : user.getPhoto().startsWith("https") ? user.getPhoto() : UtilVariables.URL + user.getPhoto();
        // For example, a photo of /img/u.png loads UtilVariables.URL + /img/u.png, while an https
        // address is loaded directly.
        Picasso.with(holder.userPhoto.getContext()).load(photo).into(holder.userPhoto);
    }

    @Override
    public int getItemCount()
    {
        return filteredUsers.size();
    }

    @Override
    public Filter getFilter()
    {
        return new Filter()
        {
            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                // For example, "  ANN " becomes "ann" and matches "Joanna Smith". An empty or null
                // search matches everyone, since every string contains the empty string.
                String search = constraint == null ? "" : constraint.toString().trim().toLowerCase();
                List<User> found = new ArrayList<>();
                // Scans the full list, not the previous result, so widening the search brings
                // users back.
                for (User user : users) {
                    if ((user.getName() + " " + user.getSurname()).toLowerCase().contains(search)) {
                        found.add(user);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                // Replaces the shown list rather than editing it, so users itself is never changed
                // by a search.
                filteredUsers = (List<User>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public TextView tvName;
        public ImageView userPhoto;

        public ViewHolder(View itemView)
        {
            super(itemView);
            itemView.setOnClickListener(this);
            tvName = itemView.findViewById(R.id.tv_user_name);
            userPhoto = itemView.findViewById(R.id.iv_user_photo);
        }

        @Override
        public void onClick(View view)
        {
            // Reads from filteredUsers, so during a search the tap hands over the user shown in
            // that row, not the one at the same index of the full list.
            selectedUser.selectedUser(filteredUsers.get(getAdapterPosition()));
        }
    }
}
