/*
 * Pages through a list of findings, one FindingDetailFragment per Eldanex, each created with the
 * adapter's editable and lockDescription flags. setPrimaryItem tracks which page is in front.
 * Whenever that page changes, it calls canLeavePage on the page being left and then records the
 * new one.
 */
package app.adapter;

import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import app.fragments.FindingDetailFragment;
import app.eldanex.Eldanex;

public class FindingsPagerAdapter extends FragmentStatePagerAdapter {
	public ArrayList<Eldanex> findings;
	public final boolean editable;
	public final boolean lockDescription;
	public Fragment currentFragment;

	public FindingsPagerAdapter (FragmentManager fm, ArrayList<Eldanex> findings, boolean editable, boolean lockDescription) {
		super(fm);
		this.findings = findings;
		this.editable = editable;
		this.lockDescription = lockDescription;
	}

	@Override
	public int getCount() {
		return findings.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// One-based counter over the list size: position 2 of 10 findings gives "3/10".
		return String.format("%d/%d", position + 1, findings.size());
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {

		// The pager calls this repeatedly for the same page, so comparing against the stored
		// fragment limits the hand-off to real page changes. The cast holds because getItem only
		// creates FindingDetailFragment pages.
		if (getCurrentFragment() != object) {
			if (currentFragment != null) {
				((FindingDetailFragment)currentFragment).canLeavePage();
			}
			currentFragment = (Fragment)object;
			Log.d("Bradator", String.format("********Current finding %d***********", position+1));
		}
		super.setPrimaryItem(container, position, object);
	}

	@Override
	public Fragment getItem(int position) {
		// Get the row for this position
		Eldanex finding = findings.get(position);
		return FindingDetailFragment.newInstance(finding, editable, lockDescription);
	}

	public Fragment getCurrentFragment() {
		return currentFragment;
	}

}
