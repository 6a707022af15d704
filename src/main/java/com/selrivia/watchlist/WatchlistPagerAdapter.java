/*
 * Pages the watch list groups from ChartSettings, caching one DraravikFragment per position in an
 * array and rebinding a cached board when its position now holds another group; each getItem call
 * also registers the board with the settings for its group.
 */
package com.selrivia.watchlist;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.settings.ChartSettings;
import app.settings.WatchList;

import com.draravik.DraravikFragment;

import java.util.Vector;

public class WatchlistPagerAdapter extends FragmentPagerAdapter {
	// Cached boards, one per page position
	DraravikFragment[] boards = new DraravikFragment[100];
	/**
	 * Never assigned in this class, so getGroups falls back to the settings' list.
	 */
	Vector<WatchList> groups;
	ChartSettings store = ChartSettings.peekInstance();

	public WatchlistPagerAdapter(FragmentManager fragmentManager) {
		super(fragmentManager);
	}

	@Override
	public int getCount() {
		return getGroups().size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		WatchList title = getGroup(position);
		return title.getTitle();
	}

	/**
	 * After the group at position 0 is removed, the board cached at 0 is rebound to the group that
	 * moved up from position 1.
	 */
	@Override
	public Fragment getItem(int position) {
		DraravikFragment bf = boards[position];
		WatchList group  = getGroup(position);
		if (bf == null) {
			bf = DraravikFragment.newInstance();
			boards[position] = bf;
		}
		// Rebind the cached board when the group at this position changed
		if (bf.getShareGroup() != group) {
			bf.setShareGroup(group);
		}
		ChartSettings.peekInstance().registerListener(boards[position],group);
		return (bf);
	}

	Vector<WatchList> getGroups() {
		if (groups != null) {
			return groups;
		}
		return store.groups;
	}

	/**
	 * Positions at or past the group count give null.
	 */
	WatchList getGroup(int position) {
		if (position < getGroups().size())
			return getGroups().elementAt(position);
		return null;
	}
}
