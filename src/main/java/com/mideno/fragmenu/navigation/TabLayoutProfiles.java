/*
 * Builds the three-tab profile screen. A ViewPager backed by a FragmentPagerAdapter supplies the
 * pages, and the TabLayout takes its tab labels from the adapter's getPageTitle.
 */
package com.mideno.fragmenu.navigation;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.mideno.fragmenu.R;
import com.mideno.fragmenu.activities.MyProfileSettingsUser;
import com.mideno.fragmenu.chat.AllMyFriendsFragment;
import com.mideno.fragmenu.chat.FriendRequests;

/**
 * The submenu's profile screen: tabs with the profile form, the friends list and the received
 * friend requests. The shown tab's options menu goes in the toolbar.
 */
public class TabLayoutProfiles extends AppCompatActivity {
    /**
     * This order sets both the tab order and the page count, because getCount returns its length
     * and getPageTitle indexes it. A new tab needs an entry here and a case in getItem.
     */
    private final int[] titles = {R.string.profile, R.string.submenu_tab_friends, R.string.submenu_tab_requests};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_layout_profiles);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ViewPager viewPager = findViewById(R.id.viewPager);
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page is resumed; the other
        // created pages go no further than STARTED.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                // getItem is called only when the fragment manager holds no fragment for that
                // position yet, so a page already created is reused instead of rebuilt.
                if (position == 0) {
                    return new MyProfileSettingsUser();
                } else if (position == 1) {
                    return new AllMyFriendsFragment();
                }
                // Every position above 1 falls here, so the last of the three tabs is the requests
                // list.
                return new FriendRequests();
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        });
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        // Links tabs and pages both ways: tapping a tab moves the pager, and swiping selects the
        // matching tab.
        tabLayout.setupWithViewPager(viewPager);
    }
}
