/*
 * Inflates a view pager and links it both ways to the tab bar owned by the hosting MainActivity,
 * so swiping pages and tapping tabs stay in step. The adapter receives the child fragment manager
 * and that tab layout. A page-change listener moves the selected tab when the pager scrolls, and a
 * tab-selection listener moves the pager when a tab is tapped.
 */
package nl.torvira.sscict.serviceinfo.view.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import nl.torvira.sscict.serviceinfo.R;
import nl.torvira.sscict.serviceinfo.ui.adapter.DisruptionPagerAdapter;

public class MainTabsFragment extends Fragment {

    private ViewPager viewPager;
    private DisruptionPagerAdapter tabsAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main_tabs, container, false);

        // Initialize view pager
        viewPager = rootView.findViewById(R.id.view_pager);
        // The tab layout lives in MainActivity, so this fragment must be hosted by a MainActivity
        // or the cast fails.
        TabLayout tabLayout = ((MainActivity) getActivity()).tabLayout;
        // The tabs outlive this fragment's view, so they are added only while the bar is empty;
        // without the check each re-created view would add two more tabs.
        if (tabLayout.getTabCount() == 0) {
            tabLayout.addTab(tabLayout.newTab().setText(R.string.open_disruptions));
            tabLayout.addTab(tabLayout.newTab().setText(R.string.closed_disruptions));
        }

        // Create the pager adapter
        tabsAdapter = new DisruptionPagerAdapter(getChildFragmentManager(), tabLayout);
        viewPager.setAdapter(tabsAdapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // Set on tab selected listener, it's needed to track when the title is tapped
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        return rootView;
    }

}
