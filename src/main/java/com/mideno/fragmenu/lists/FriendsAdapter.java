package com.mideno.fragmenu.lists;

import com.mideno.fragmenu.entity.User;

import java.util.ArrayList;

/**
 * The users list for friends: the same rows and search, a tap hands the friend to SelectedFriend.
 */
public class FriendsAdapter extends UsersAdapter
{
    public interface SelectedFriend
    {
        void selectedFriend(User user);
    }

    public FriendsAdapter(ArrayList<User> friends, SelectedFriend selectedFriend)
    {
        super(friends, selectedFriend::selectedFriend);
    }
}
