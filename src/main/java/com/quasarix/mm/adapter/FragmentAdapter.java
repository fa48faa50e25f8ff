package com.quasarix.mm.adapter;

import java.util.List;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Pager adapter over a list of fragments the caller owns. On notifyDataSetChanged a fragment still
 * in the list keeps its page, and one no longer in it is removed, so the fragments of a rebuilt
 * list show.
 */
public class FragmentAdapter extends FragmentStatePagerAdapter {
	private List<Fragment> mList;

	public FragmentAdapter(FragmentManager fm, List<Fragment> list) {
		super(fm);
		mList = list;
	}

	@Override
	public Fragment getItem(int position) {
		return mList.get(position);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// indexOf compares with equals, which for a Fragment is identity. A page is kept only if
		// the same instance is still in the list.
		int position = mList.indexOf(object);
		// POSITION_NONE makes the pager remove that page. A found index moves the page to its new
		// place.
		return position < 0 ? POSITION_NONE : position;
	}
}
