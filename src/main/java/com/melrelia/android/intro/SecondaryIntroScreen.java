/*
 * Shows the three-page how-it-works intro in a ViewPager with a circle indicator, under an action
 * bar with an up button. The adapter builds the Menu intro fragments by position, and the
 * indicator follows the pager. Up leaves the screen right away, while back first steps through
 * earlier pages.
 */
package com.melrelia.android.intro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.melrelia.android.R;
import com.melrelia.android.utils.UiUtils;
import com.viewpagerindicator.CirclePageIndicator;

public class SecondaryIntroScreen extends SherlockFragmentActivity {

	/**
	 * Must match the cases in getItem; a larger count would show extra copies of the first page
	 * through the default case.
	 */
	private static final int NUM_PAGES = 3;
	private ViewPager mPager;
	private PagerAdapter mPagerAdapter;
	CirclePageIndicator indicator;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		UiUtils.actionBarColorFragmentActivity(SecondaryIntroScreen.this);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("How it Works?");
		setContentView(R.layout.controller_intro_screen);

		// Instantiate a ViewPager and a PagerAdapter.
		mPager = (ViewPager) findViewById(R.id.introPager);
		indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		mPagerAdapter = new IntroScreenAdapter(getSupportFragmentManager());
		mPager.setAdapter(mPagerAdapter);
		indicator.setViewPager(mPager);
		
		final float density = getResources().getDisplayMetrics().density;
		indicator.setFillColor(getResources().getColor(R.color.actionbar_background));
		indicator.setPageColor(getResources().getColor(android.R.color.white));
		// The radius scales with screen density: at density 2.0 the dots have a 6 pixel radius.
		indicator.setRadius(3 * density);
		// With snap off, the filled dot slides along while a page is dragged instead of jumping
		// when the page settles.
		indicator.setSnap(false);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
	    return super.onOptionsItemSelected(item);
	}

	/**
	 * From page 2, back goes to page 1, then to page 0, and only the next press finishes the
	 * activity.
	 */
	@Override
	public void onBackPressed() {
		if (mPager.getCurrentItem() == 0) {
			// If the user is currently looking at the first step, allow the
			// system to handle the
			// Back button. This calls finish() on this activity and pops the
			// back stack.
			super.onBackPressed();
		} else {
			// Otherwise, select the previous step.
			mPager.setCurrentItem(mPager.getCurrentItem() - 1);
		}
	}

	/**
	 * FragmentStatePagerAdapter may destroy pages that scroll out of view and recreate them
	 * through getItem, so getItem returns a new fragment each time.
	 */
	private class IntroScreenAdapter extends FragmentStatePagerAdapter {
		public IntroScreenAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;

			switch (position) {
			case 0:
				fragment = new MenuIntroScreenOne();
				break;
			case 1:
				fragment = new MenuIntroScreenTwo();
				break;

			case 2:
				fragment = new MenuIntroScreenThree();
				break;

			default:
				fragment = new MenuIntroScreenOne();
				break;
			}

			return fragment;
		}

		@Override
		public int getCount() {
			return NUM_PAGES;
		}

	}
}
