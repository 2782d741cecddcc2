/*
 * Supplies a two-page pager where each page is a ThemesFragment built from its position index.
 */
package com.raltetra.fyngeez;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class StorePagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

	public StorePagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int i) {
		return ThemesFragment.newInstance(i);
	}

	@Override
	public int getCount() {
		// This count must match getPageTitle, which names only position 0 and then everything
		// else.
		return 2;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return (position==0)?"\uD83D\uDCE5INSTALLED":"\uFE0F\u2764\uFE0FONLINE STORE";
	}
}
