package com.prilenex.worldtv.activities.tabs;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.prilenex.worldtv.R;
import com.prilenex.worldtv.util.AppTargetUtil;

/**
 * Two tabs. Tab 0 shows SearchChannelsFragment for the WorldTv variant and CountryFragment
 * otherwise; tab 1 shows favorites.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    private static final String TAG = "SectionsPagerAdapter";

    @StringRes
    private static final int[] TAB_TITLES = new int[]{R.string.channels, R.string.favorites};
    final Context context;
    private CountryFragment countryFragment = null;
    private SearchChannelsFragment searchChannelsFragment = null;
    private FavoritesFragment favoritesFragment = null;

    public SectionsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // Instances are cached in fields so search() can reach them; instantiateItem also caches
        // the ones the fragment manager restores. Any position other than 0 or 1 returns null.
        Fragment fragment = null;
        switch (position) {
            case 0:
                if(AppTargetUtil.isWorldTvVariant()) {
                    if(searchChannelsFragment == null)
                    searchChannelsFragment = new SearchChannelsFragment();
                    fragment = searchChannelsFragment;
                }
                else {
                    if(countryFragment == null)
                        countryFragment = CountryFragment.newInstance();

                    fragment = countryFragment;
                }

                break;
            case 1:
                if(favoritesFragment == null)
                    favoritesFragment = FavoritesFragment.newInstance();

                fragment = favoritesFragment;
                break;
        }
        return fragment;
    }

    /**
     * After the activity is recreated, the fragment manager hands back the restored fragments
     * without calling getItem, so the fields are set from what is actually shown.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        if (fragment instanceof SearchChannelsFragment) searchChannelsFragment = (SearchChannelsFragment) fragment;
        if (fragment instanceof CountryFragment) countryFragment = (CountryFragment) fragment;
        if (fragment instanceof FavoritesFragment) favoritesFragment = (FavoritesFragment) fragment;
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // position must be 0 or 1, matching TAB_TITLES.
        return context.getString(TAB_TITLES[position]);
    }


    @Override
    public int getCount() {
        // Show 2 total pages.
        return TAB_TITLES.length;
    }

    /**
     * Applies only on tab 0. It goes to whichever channel fragment is shown; if none exists yet,
     * the search is dropped.
     */
    public void search(String search, int currentItem) {
        if(currentItem == 0) {
            if(searchChannelsFragment != null)
                searchChannelsFragment.filter(search);

            if(countryFragment != null)
                countryFragment.filter(search);
        }
    }

    /**
     * Only makes sure the favorites fragment exists.
     */
    public void setProVersion(boolean proVersionEnabled) {
        if(favoritesFragment == null)
            favoritesFragment = FavoritesFragment.newInstance();
    }
}
