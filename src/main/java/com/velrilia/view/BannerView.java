package com.velrilia.view;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velrilia.R;
import com.velrilia.config.Config;
import com.velrilia.entity.BannerEntity;
import com.velrilia.util.ImageUitl;
import com.velrilia.util.JSONUitl;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Banner built from a layout (banner_view): one image page per ad, turned every few seconds while
 * playing; iv_image stands in until ads arrive. Each ad's image is its "pic" path on the photo
 * domain.
 */
public class BannerView extends FrameLayout {
	/** Time each page stays, in milliseconds. */
	private static final int INTERVAL = 4000;

	private ViewPager mViewPager;
	private ImageView placeholder;
	private ArrayList<String> pics = new ArrayList<String>();
	private boolean playing = false;
	private final Handler mHandler = new Handler();

	private final Runnable next = new Runnable() {
		@Override
		public void run() {
			if (pics.size() > 1) {
				mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % pics.size(), true);
			}
			mHandler.postDelayed(this, INTERVAL);
		}
	};

	public BannerView(Context context) {
		super(context);
		initView(context);
	}

	public BannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.banner_view, this, true);
		mViewPager = (ViewPager) findViewById(R.id.viewPager1);
		placeholder = (ImageView) findViewById(R.id.iv_image);
	}

	/**
	 * Shows the ads and starts turning the pages. ads is the same list as banners, as the reply
	 * holds it.
	 */
	public void init(Context context, ArrayList<BannerEntity> banners, JSONArray ads) {
		pics = new ArrayList<String>();
		for (int i = 0; i < banners.size(); i++) {
			pics.add(JSONUitl.getString(JSONUitl.getJSONObject(ads, i), "pic"));
		}
		mViewPager.setAdapter(new BannerAdapter());
		placeholder.setVisibility(pics.isEmpty() ? View.VISIBLE : View.GONE);
		setVisibility(View.VISIBLE);
		bannerStartPlay();
	}

	public void bannerStartPlay() {
		if (!playing) {
			playing = true;
			mHandler.postDelayed(next, INTERVAL);
		}
	}

	public void bannerStopPlay() {
		playing = false;
		mHandler.removeCallbacks(next);
	}

	private class BannerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pics.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView image = new ImageView(getContext());
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			ImageUitl.getImageLoader().displayImage(Config.URL_DOMAIN_PHOTO + pics.get(position),
					image, ImageUitl.options);
			container.addView(image);
			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
