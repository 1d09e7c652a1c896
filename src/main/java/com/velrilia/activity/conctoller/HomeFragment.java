/*
 * Fetches the home data and shows one PlayFragment page per course in a ViewPager, with an
 * "n/total" page label. onCreateView builds the views, then the Handler with its RequestManager,
 * registers the reload receiver and requests the data. Every reload goes through getData and lands
 * in the Handler. The Handler stores the prompt flags in Config, may offer the plan choice, and
 * rebuilds the pages. The receiver is registered with the host activity and unregistered in
 * onDestroyView.
 */
package com.velrilia.activity.conctoller;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.activity.O2OActivity;
import com.velrilia.activity.PlanSelectActivity;
import com.velrilia.config.Config;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.entity.CousersEntity;
import com.velrilia.entity.DataEntity;
import com.velrilia.entity.FlowFlags;
import com.velrilia.entity.RecordBriefEntity;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.LogUtil;
import com.velrilia.util.SystemUtil;
import com.velrilia.view.BufferDialog;
import com.velrilia.view.RetryDialog;
import com.velrilia.view.TipsDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页: the courses of the /user/home reply, one PlayFragment page each. Reloads on
 * "com.velrilia.updata.start", after a login that asked for it (Config.homeNeedRefresh) and on
 * return from the plan choice it offered.
 */
@SuppressLint("HandlerLeak")
public class HomeFragment extends MyFragment {

	private View rootView;
	private ViewPager mViewPager;
	private TextView tvPage;
	private View o2oView;

	private BufferDialog mBufferDialog;
	private Handler mHandler;
	private RequestManager mRequestManager;
	private MyBroadCastReceiver receiver;

	/**
	 * The current pages; setPages replaces the whole list, and the adapter and the page label both
	 * read it.
	 */
	private List<PlayFragment> fragments = new ArrayList<PlayFragment>();
	/** Set when the plan choice was opened; the home reloads on return. */
	private boolean planOffered = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_newhome, container, false);
		initView();
		// Must come before getData, which uses the RequestManager created here.
		createHandler();
		regReceiver();
		getData();
		return rootView;
	}

	private void initView() {
		receiver = new MyBroadCastReceiver();
		mBufferDialog = new BufferDialog(getActivity());
		mViewPager = (ViewPager) rootView.findViewById(R.id.home_viewpager);
		tvPage = (TextView) rootView.findViewById(R.id.tv_page1);
		o2oView = rootView.findViewById(R.id.view_o2o);
		o2oView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), O2OActivity.class);
				startActivity(intent);
				Config.addActivity(getActivity());
			}
		});
		// Keeps the page label in step with swiping.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				showPage(position);
			}
		});
	}

	/**
	 * 获取首页数据
	 */
	public void getData() {
		mBufferDialog.show();
		mRequestManager.home();
	}

	private void createHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RequestManager.MSG_WHAT_RESPONSE_HOME:
					// A reply that arrives after the fragment has left a live activity is dropped,
					// since the dialogs and the fragment manager below need that activity.
					if (getActivity() == null || getActivity().isFinishing()) {
						break;
					}
					mBufferDialog.dismiss();
					Bundle data = msg.getData();
					// A request value of -1 marks a failed request; retry runs getData again, with
					// its loading dialog.
					if (data.getInt("request", 0) == -1) {
						new RetryDialog(getActivity()) {

							@Override
							public void retry() {
								getData();
							}
						}.setMsg("获取首页数据失败").show();
						break;
					}
					String response = data.getString("response");
					ResponseManager responseManager = new ResponseManager(response);
					try {
						// Pages are rebuilt only when handleCmd returns false and the code is 0;
						// any other reply keeps the old pages.
						if (!responseManager.handleCmd(getActivity())
								&& responseManager.getCode() == 0) {
							JsonObject obj = ((JsonObject) new JsonParser()
									.parse(response)).getAsJsonObject("data");
							Gson gson = new Gson();
							DataEntity dataEntity = gson.fromJson(obj, DataEntity.class);
							// recordBrief is read separately from the same data object, and every
							// page receives it.
							RecordBriefEntity recEntity = gson.fromJson(
									obj.getAsJsonObject("recordBrief"),
									RecordBriefEntity.class);
							LogUtil.d("home", dataEntity.toString());
							setFlowFlags(dataEntity.getFlowFlags());
							setPages(dataEntity, recEntity);
						}
					} catch (ActivityNotFoundException e) {
						ExceptionHandler.handleException(getActivity(), e);
					}
					break;
				default:
					break;
				}
			}
		};
		mRequestManager = new RequestManager(mHandler);
	}

	/**
	 * PlayFragment asks for the missing body data before playing while these prompts are set.
	 * Without a plan the user is offered the plan choice.
	 */
	private void setFlowFlags(FlowFlags flags) {
		// A reply without flags leaves the earlier prompt values in Config as they were.
		if (flags == null) {
			return;
		}
		// Each prompt is on only for the exact string "true"; null or any other value turns it
		// off.
		Config.promptWeight = "true".equals(flags.getPromptWeight());
		Config.promptGender = "true".equals(flags.getPromptGender());
		Config.promptYear = "true".equals(flags.getPromptYear());
		if ("true".equals(flags.getNoIntent())) {
			TipsDialog dialog = new TipsDialog(getActivity());
			dialog.setTitle("温馨提示");
			dialog.setMsg("您还没有训练计划，快去选择一个吧");
			dialog.setBtnText("选择计划");
			dialog.setOnLoginListener(new TipsDialog.OnTrpListener() {

				@Override
				public void onRegister() {
					// Set before leaving, so onResume reloads the home when the user returns from
					// the plan choice.
					planOffered = true;
					Intent intent = new Intent(getActivity(), PlanSelectActivity.class);
					startActivity(intent);
				}
			});
			dialog.show();
		}
	}

	/**
	 * Replaces the pages with one PlayFragment per course of the reply.
	 */
	private void setPages(DataEntity dataEntity, RecordBriefEntity recEntity) {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		// The old pages live in the activity's manager under the tags the new pages get, so
		// they are removed at once, before the new adapter looks its pages up.
		mViewPager.setAdapter(null);
		if (!fragments.isEmpty()) {
			FragmentTransaction ft = fm.beginTransaction();
			for (PlayFragment f : fragments) {
				ft.remove(f);
			}
			// commitAllowingStateLoss lets a reply handled after the activity saved its state
			// still clear the pages, where commit would throw.
			ft.commitAllowingStateLoss();
			fm.executePendingTransactions();
		}
		fragments = new ArrayList<PlayFragment>();
		List<CousersEntity> courses = dataEntity.getCourses();
		// A null course list gives no pages, and the label then shows empty text.
		if (courses != null) {
			for (CousersEntity course : courses) {
				// Every page gets the same birth id, record brief and data entity; only the course
				// differs.
				fragments.add(PlayFragment.newInstance(course,
						dataEntity.getBirthId(), recEntity, dataEntity));
			}
		}
		mViewPager.setAdapter(new HomePagerAdapter(fm));
		// A new adapter starts on the first page, so the label is reset to match; for example,
		// three courses show "1/3".
		showPage(0);
	}

	private void showPage(int position) {
		if (fragments.isEmpty()) {
			tvPage.setText("");
		} else {
			// Position counts from zero, so position 1 of four pages shows "2/4".
			tvPage.setText((position + 1) + "/" + fragments.size());
		}
	}

	class HomePagerAdapter extends FragmentPagerAdapter {

		public HomePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls this only when no fragment is already attached under the
			// position's tag.
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Either trigger causes a single reload, and both are cleared first so the next resume
		// does not reload again.
		if (Config.homeNeedRefresh || planOffered) {
			Config.homeNeedRefresh = false;
			planOffered = false;
			getData();
		}
	}

	public void regReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.velrilia.updata.start");
		SystemUtil.registerReceiver(getActivity(), receiver, filter);
	}

	class MyBroadCastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is checked again even though the filter admits only this one.
			if ("com.velrilia.updata.start".equals(intent.getAction())) {
				getData();
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Pairs with regReceiver in onCreateView, so each created view registers the receiver once
		// and its destruction unregisters it.
		getActivity().unregisterReceiver(receiver);
		super.onDestroyView();
	}
}
