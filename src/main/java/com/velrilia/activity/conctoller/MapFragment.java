package com.velrilia.activity.conctoller;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.activity.GymDetailActivity;
import com.velrilia.activity.O2OActivity;
import com.velrilia.config.Config;
import com.velrilia.data.GymCity;
import com.velrilia.data.GymDetail;
import com.velrilia.view.TipsDialog;

import java.util.List;

/**
 * O2OActivity's map page. No map SDK is used: main_mapView lists one pin per city and one per gym
 * of the current city, and map_layout_item shows the gym whose pin was tapped. A city pin switches
 * the city through "com.velrilia.update_o2o" with its "index".
 */
public class MapFragment extends MyFragment {

	private View rootView;
	private LinearLayout mapLayout;
	private View itemLayout;
	private TextView nameView, locationView, phoneView, zanView, detailView;

	private List<GymCity> mGymCities;
	private List<GymDetail> mGymDetails;
	private int gymTimesMax;
	/** Index in mGymDetails of the gym shown in map_layout_item, or -1. */
	private int selected = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_map, container, false);
		init();
		refresh();
		return rootView;
	}

	private void init() {
		// The pins are a scrolling column inside the map area.
		ViewGroup mapView = (ViewGroup) rootView.findViewById(R.id.main_mapView);
		ScrollView scrollView = new ScrollView(getActivity());
		mapLayout = new LinearLayout(getActivity());
		mapLayout.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(mapLayout);
		mapView.addView(scrollView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		itemLayout = rootView.findViewById(R.id.map_layout_item);
		nameView = (TextView) rootView.findViewById(R.id.map_item_text_name);
		locationView = (TextView) rootView.findViewById(R.id.map_item_text_location);
		phoneView = (TextView) rootView.findViewById(R.id.map_item_text_phone);
		zanView = (TextView) rootView.findViewById(R.id.map_item_text_zan);
		detailView = (TextView) rootView.findViewById(R.id.map_item_text_detail);
		detailView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (selected < 0) {
					return;
				}
				Intent intent = new Intent(getActivity(), GymDetailActivity.class);
				intent.putExtra("id", mGymDetails.get(selected).getId());
				startActivity(intent);
				Config.addActivity(getActivity());
			}
		});
	}

	/**
	 * 城市列表更新
	 */
	public void location(List<GymCity> cities) {
		mGymCities = cities;
		refreshMap();
	}

	/**
	 * 健身房列表更新：读取 O2OActivity 当前的列表
	 */
	public void refresh() {
		mGymDetails = O2OActivity.getCurrentGymDetails();
		gymTimesMax = O2OActivity.getGymTimesMax();
		selected = -1;
		refreshMap();
	}

	/**
	 * Redraws the pins and the gym card. Before the view exists only the data is kept.
	 */
	public void refreshMap() {
		if (rootView == null) {
			return;
		}
		mapLayout.removeAllViews();
		if (mGymCities != null) {
			for (int i = 0; i < mGymCities.size(); i++) {
				final int index = i;
				final GymCity city = mGymCities.get(i);
				TextView pin = addPin(city.getName(), R.drawable.location);
				pin.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Same rule as O2OActivity's city picker.
						if ("disabled".equals(city.getStatus())) {
							new TipsDialog(getActivity()).setMsg(city.getName() + "  即将上线，敬请期待").show();
							return;
						}
						Intent intent = new Intent("com.velrilia.update_o2o");
						intent.putExtra("index", index);
						getActivity().sendBroadcast(intent);
					}
				});
			}
		}
		if (mGymDetails != null) {
			for (int i = 0; i < mGymDetails.size(); i++) {
				final int index = i;
				GymDetail detail = mGymDetails.get(i);
				int pinRes = R.drawable.location_normal;
				if (i == selected) {
					pinRes = R.drawable.location_current;
				} else if (detail.getTimesConsumed() >= gymTimesMax) {
					// 预约次数已满
					pinRes = R.drawable.location_hide;
				}
				TextView pin = addPin(detail.getName(), pinRes);
				pin.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						selected = index;
						refreshMap();
					}
				});
			}
		}
		showItem();
	}

	private TextView addPin(String text, int pinRes) {
		TextView pin = new TextView(getActivity());
		pin.setText(text);
		pin.setTextColor(Color.parseColor("#383838"));
		pin.setTextSize(14);
		pin.setGravity(Gravity.CENTER_VERTICAL);
		pin.setPadding(16, 12, 16, 12);
		pin.setCompoundDrawablesWithIntrinsicBounds(pinRes, 0, 0, 0);
		pin.setCompoundDrawablePadding(8);
		mapLayout.addView(pin);
		return pin;
	}

	private void showItem() {
		if (mGymDetails == null || selected < 0 || selected >= mGymDetails.size()) {
			selected = -1;
			itemLayout.setVisibility(View.GONE);
			return;
		}
		GymDetail detail = mGymDetails.get(selected);
		nameView.setText(detail.getName());
		locationView.setText(detail.getLocation());
		phoneView.setText(detail.getPhone());
		zanView.setText(detail.getLikedNum() + "");
		itemLayout.setVisibility(View.VISIBLE);
	}

	// Like ListFragment: a login made for the gyms asks for a new list when the page shows again.
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden && Config.gymNeedRefresh) {
			O2OActivity.go();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (Config.gymNeedRefresh) {
			O2OActivity.go();
		}
	}
}
