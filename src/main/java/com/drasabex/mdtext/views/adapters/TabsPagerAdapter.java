/*
 * Backs a ViewPager with fragments added in order through addFragment and returned by index, so
 * page order is insertion order. The list only grows, and addFragment does not notify the pager
 * itself.
 */
package com.drasabex.mdtext.views.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabsPagerAdapter extends FragmentPagerAdapter {

	/**
	 * getItem hands back these stored instances rather than creating new fragments.
	 */
	private final List<Fragment> fragments = new ArrayList<>();

	public TabsPagerAdapter(FragmentManager fragmentManager) {
	    super(fragmentManager);
	}

	@Override
	public Fragment getItem(int index) {
	    return fragments.get(index);
	}

	@Override
	public int getCount() {
	    return fragments.size();
	}

	public void addFragment(Fragment fragment) {
		fragments.add(fragment);
	}

	// Makes the pager recreate every page when the data set changes
	@Override
	public int getItemPosition(Object object) {
		return PagerAdapter.POSITION_NONE;
	}
}
