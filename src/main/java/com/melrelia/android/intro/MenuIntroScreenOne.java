/*
 * First page of the SecondaryIntroScreen pager and also its fallback for unknown positions; it
 * only inflates its layout without attaching it to the container.
 */
package com.melrelia.android.intro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melrelia.android.R;

public class MenuIntroScreenOne extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.intro_screen_one_menu, container, false);
	}
}
