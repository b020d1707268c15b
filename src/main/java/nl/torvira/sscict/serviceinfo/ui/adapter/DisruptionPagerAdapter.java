/*
 * Builds one DisruptionsFragment page per tab of the given TabLayout and reuses the tab texts as
 * page titles. Each page learns its list type through the TypeKey argument, so tab i shows the
 * list type whose ordinal is i. All pages are created up front and kept in the list that getItem
 * returns from.
 */
package nl.torvira.sscict.serviceinfo.ui.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import nl.torvira.sscict.serviceinfo.ui.fragment.DisruptionsFragment;

public class DisruptionPagerAdapter extends FragmentPagerAdapter {
    private ArrayList<DisruptionsFragment> fragments = new ArrayList<DisruptionsFragment>();
    private ArrayList<String> titles = new ArrayList<String>();

    public DisruptionPagerAdapter(FragmentManager fm, TabLayout tabs) {
        super(fm);

        // The tab count must not exceed the two DisruptionListType constants, because a third tab
        // would make values()[i] throw.
        for (int i = 0; i< tabs.getTabCount(); i++)
        {
            DisruptionsFragment.DisruptionListType type = DisruptionsFragment.DisruptionListType.values()[i];

            DisruptionsFragment fragment = new DisruptionsFragment();
            Bundle args = new Bundle();
            args.putInt(DisruptionsFragment.TypeKey, type.ordinal());
            fragment.setArguments(args);

            fragments.add(fragment);

            // String.valueOf turns a tab without text into the title "null".
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }
}
