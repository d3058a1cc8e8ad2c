/*
 * Supplies the two tabs of a ViewPager: position 0 is InitialStationsFragment built from the app
 * config and position 1 is FavoriteStationsFragment, titled from TAB_TITLES. Fragments are cached
 * in fields after their first creation.
 */
package com.prilenex.worldtv.activities.tabs.initialcontent;

import android.content.Context;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.prilenex.worldtv.R;
import com.prilenex.worldtv.server.models.AppConfigData;

public class IcSectionsPagerAdapter extends FragmentPagerAdapter {

    private static final String TAG = "IcSectionsPagerAdapter";

    @StringRes
    private static final int[] TAB_TITLES = new int[]{R.string.channels, R.string.favorites};
    final Context context;
    /**
     * Used only when the stations fragment is first created; later changes to this object do not
     * rebuild it.
     */
    AppConfigData appConfigData;
    private InitialStationsFragment stationsFragment = null;
    private FavoriteStationsFragment favoritesFragment = null;

    public IcSectionsPagerAdapter(Context context, FragmentManager fm, AppConfigData appConfigData) {
        super(fm);
        this.context = context;
        this.appConfigData = appConfigData;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions other than 0 and 1 return null; getCount keeps the pager within 0 to 1.
        Fragment fragment = null;
        switch (position) {
            case 0:
                if(stationsFragment == null)
                    stationsFragment = InitialStationsFragment.newInstance(appConfigData);

                fragment = stationsFragment;
                break;
            case 1:
                if(favoritesFragment == null)
                    favoritesFragment = FavoriteStationsFragment.newInstance();

                fragment = favoritesFragment;
                break;
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The position indexes TAB_TITLES directly, so it must be below getCount.
        return context.getString(TAB_TITLES[position]);
    }


    @Override
    public int getCount() {
        // Show 2 total pages.
        return TAB_TITLES.length;
    }
}
