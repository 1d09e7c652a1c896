/*
 * Shows a swipeable gallery of the photos named in the intent's "url" list, one page per path,
 * each loaded from Config.URL_DOMAIN_PHOTO plus that path.
 */
package com.velrilia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velrilia.R;
import com.velrilia.config.Config;
import com.velrilia.util.ImageUitl;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * Pages through the photos of a time-line post: the "url" extra holds their paths on the photo
 * domain (type "line"). A tap on a photo closes the screen.
 */
public class PhotoFragment extends Activity {
	private ViewPager mViewPager;
	private ArrayList<String> urls;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_photo);
		urls = getIntent().getStringArrayListExtra("url");
		if (urls == null) {
			// A missing extra becomes an empty list, so getCount returns 0 instead of failing.
			urls = new ArrayList<String>();
		}
		mViewPager = (ViewPager) findViewById(R.id.photo_viewpager);
		mViewPager.setAdapter(new PhotoPagerAdapter());
	}

	private class PhotoPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Read on every call, so the page count always follows the current urls list.
			return urls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// This holds because instantiateItem returns the page view itself as the page's key
			// object.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Inflated without a parent: container.addView below attaches it, and destroyItem
			// removes that same view.
			View view = getLayoutInflater().inflate(R.layout.fragment_photo_item, null);
			ImageView ivPhoto = (ImageView) view.findViewById(R.id.iv_photo);
			// The full address is the domain prefix followed by the stored path, taken by
			// position.
			ImageUitl.getImageLoader().displayImage(Config.URL_DOMAIN_PHOTO + urls.get(position),
					ivPhoto, ImageUitl.photoOptions);
			ivPhoto.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
