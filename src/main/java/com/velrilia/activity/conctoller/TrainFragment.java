package com.velrilia.activity.conctoller;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrilia.R;

/**
 * 训练: pages the course library with the plan choice (CoursesFragment) and the time line
 * (FindFragment, which HomeActivity's "com.velrilia.ref.timeline" refreshes when this tab opens).
 */
public class TrainFragment extends MyFragment {

	private View rootView;
	private ViewPager mViewPager;
	private Fragment[] pages;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_train, container, false);
		pages = new Fragment[] { new CoursesFragment(), new FindFragment() };
		mViewPager = (ViewPager) rootView.findViewById(R.id.train_viewpager);
		// Support r7 has no child fragment manager, so the pages live in the activity's one.
		mViewPager.setAdapter(new FragmentPagerAdapter(getActivity()
				.getSupportFragmentManager()) {

			@Override
			public Fragment getItem(int position) {
				return pages[position];
			}

			@Override
			public int getCount() {
				return pages.length;
			}
		});
		return rootView;
	}
}
