/*
 * Puts three fragment pages in a ViewPager through a FragmentStatePagerAdapter and binds a
 * CirclePageIndicator to the same pager, so the indicator's dots follow the pages. onCreate has to
 * set the content view before it looks up the pager and the indicator. It also has to give the
 * pager its adapter before the indicator is attached. onBackPressed reads the pager's current item
 * to choose between leaving the activity and paging back.
 */
package com.melrelia.android.intro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.melrelia.android.R;
import com.melrelia.android.utils.UiUtils;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * The first-run intro pager. Its third page signs up and opens VerifyController, finishing this
 * screen. Back steps to the previous page before leaving.
 */
public class LandingIntroScreen extends SherlockFragmentActivity {

	/**
	 * Must match the cases handled in IntroScreenAdapter.getItem.
	 */
	private static final int NUM_PAGES = 3;
	private ViewPager mPager;
	private PagerAdapter mPagerAdapter;
	CirclePageIndicator indicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UiUtils.actionBarColorFragmentActivity(LandingIntroScreen.this);
		setContentView(R.layout.controller_intro_screen);

		// The pages live in this activity's view tree: MainIntroScreenThree finds its sign-up
		// button through getActivity().findViewById.
		mPager = (ViewPager) findViewById(R.id.introPager);
		indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		// The adapter uses the support FragmentManager because the pages it returns are
		// support-library Fragments.
		mPagerAdapter = new IntroScreenAdapter(getSupportFragmentManager());
		mPager.setAdapter(mPagerAdapter);
		// This runs after setAdapter so that the indicator finds the pager's pages already in
		// place.
		indicator.setViewPager(mPager);

		final float density = getResources().getDisplayMetrics().density;
		indicator.setFillColor(getResources().getColor(R.color.actionbar_background));
		indicator.setPageColor(getResources().getColor(android.R.color.white));
		// The radius is in pixels, so 3 dp is scaled by density: at density 3.0 the dots get a 9
		// px radius.
		indicator.setRadius(3 * density);
		// With snap off, the filled dot moves along while a page is dragged instead of jumping
		// once the page settles.
		indicator.setSnap(false);
	}

	@Override
	public void onBackPressed() {
		// On page 0 the default handling finishes the activity; from page 2, back goes to page 1,
		// and from page 1 to page 0.
		if (mPager.getCurrentItem() == 0) {
			super.onBackPressed();
		} else {
			mPager.setCurrentItem(mPager.getCurrentItem() - 1);
		}
	}

	private class IntroScreenAdapter extends FragmentStatePagerAdapter {
		public IntroScreenAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;

			switch (position) {
			case 1:
				fragment = new MainIntroScreenTwo();
				break;
			case 2:
				fragment = new MainIntroScreenThree();
				break;
			// Position 0, and any other value besides 1 and 2, gives the first page.
			default:
				fragment = new MainIntroScreenOne();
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
