/*
 * Shows the current gyms as one list grouped by area, with a header row for each area, plus a
 * strip of area tabs that jumps the list to a header. init() takes the gyms and the visit limit
 * from O2OActivity, getPartitions turns them into a flat header-plus-gym list and a matching area
 * order, refreshAreaLayout builds the tabs, and an anonymous adapter draws rows from that flat
 * list. refresh() runs the same sequence again and then notifies the adapter. A row's booking
 * button calls yuding. For an anonymous user yuding offers login or register; otherwise it shows a
 * spinner and sends a booking request whose reply reaches mHandler, which picks a dialog by the
 * reply's result code.
 */
package com.velrilia.activity.conctoller;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.activity.BindingPhoneActivity;
import com.velrilia.activity.GymDetailActivity;
import com.velrilia.activity.LoginActivity;
import com.velrilia.activity.O2OActivity;
import com.velrilia.activity.PayActivity;
import com.velrilia.activity.RegisterActivity;
import com.velrilia.config.Config;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.data.AreaBrief;
import com.velrilia.data.GymDetail;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.ImageUitl;
import com.velrilia.util.JSONUitl;
import com.velrilia.util.LogUtil;
import com.velrilia.util.MySerializable;
import com.velrilia.util.SystemUtil;
import com.velrilia.util.TextParser;
import com.velrilia.view.BufferDialog;
import com.velrilia.view.TipsDialog;
import com.velrilia.view.ToRLDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The Handler built in init is an anonymous inner class, which lint reports as HandlerLeak.
 * Config.gymNeedRefresh is shared with other screens and triggers an O2OActivity reload when this
 * fragment resumes or is shown again.
 */
@SuppressLint({ "HandlerLeak", "NewApi", "UseSparseArrays" })
public class ListFragment extends MyFragment {

	/**
	 * 预订未开通
	 */
	private static final String YUDING_EMPTY = "亲，你还不是健身一卡通用户，快去购买一卡通后继续体验吧。";
	/**
	 * 预订过期
	 */
	private static final String YUDING_EXPIRED = "亲，您的健身一卡通已到期，请再次购买后继续使用吧。\n（www.gymcard.example）\n我有激活码{[[route:order.activate||点击激活]]}";
	/**
	 * 预定冻结
	 */
	private static final String YUDING_FROZEN = "您的相关功能已被冻结，请随时联系客服，QQ：123456789。\n我有激活码{[[route:order.activate||点击激活]]}";
	// Inflated in onCreateView; init looks up every child view from it, so init must run after
	// inflation.
	private View rootView;
	// Shown by yuding just before a booking request and dismissed when the reply message arrives
	// in mHandler.
	private BufferDialog mBufferDialog;
	private List<GymDetail> mGymDetails;
	// Flat list in which each AreaBrief header is followed by the GymDetail rows of that area,
	// with groups ordered largest first. The adapter and the click and scroll listeners all index
	// into it by list position.
	private List<MySerializable> partitionDetails;// 分组排好的数据
	// The same AreaBrief objects as the headers in partitionDetails, in the same group order; it
	// drives the tab strip.
	private List<AreaBrief> partitionAreas;// 排好序的区域
	private BaseAdapter adapter;
	// A gym whose consumed count reaches this value gets its booking button grayed out and
	// disabled.
	private int gymTimesMax;
	// hander相关
	private Handler mHandler;
	// Replies to its requests are posted to mHandler as messages.
	private RequestManager mRequestManager;

	// 组件
	private ListView listView;
	private LinearLayout areaLayout;
	// 广播接收器
	private MyBroadCastReceiver receiver;

	// init runs before regReceiver because init creates the receiver that regReceiver registers.
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_list, null);
		// 初始化组件
		init();

		// 注册广播接收者
		regReceiver();

		return rootView;
	}

	// Covers show/hide switches, which do not call onResume. Unlike onResume, it leaves the flag
	// set.
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			if (Config.gymNeedRefresh) {
				O2OActivity.go();
			}
		}
	}

	/**
	 * 初始化组件
	 */
	private void init() {
		receiver = new MyBroadCastReceiver();

		listView = (ListView) rootView.findViewById(R.id.fg_list_listview);
		areaLayout = (LinearLayout) rootView
				.findViewById(R.id.fg_list_linear_area);

		mGymDetails = new ArrayList<GymDetail>();
		mGymDetails = O2OActivity.getCurrentGymDetails();
		gymTimesMax = O2OActivity.getGymTimesMax();
		// Partitions must exist before the tab strip is built, because refreshAreaLayout reads
		// partitionAreas; passing 0 highlights the largest area.
		getPartitions(mGymDetails);
		refreshAreaLayout(0);
		// 初始化提示框
		mBufferDialog = new BufferDialog(getActivity(), "");

		// Every getView call inflates a new view and does not reuse convertView, so the layout
		// always matches the row's type.
		adapter = new BaseAdapter() {

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return partitionDetails.get(position);
			}

			@Override
			public int getCount() {
				// Reports 0 rows while the partitions have not been built.
				return partitionDetails == null ? 0 : partitionDetails.size();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = null;
				MySerializable item = partitionDetails.get(position);
				// The runtime class of the item chooses the layout: a header row for an AreaBrief,
				// a gym card otherwise.
				if (item instanceof AreaBrief) {
					AreaBrief area = (AreaBrief) item;
					view = getActivity().getLayoutInflater().inflate(
							R.layout.gym_list_area, null);
					TextView textView = (TextView) view
							.findViewById(R.id.gym_list_area_text_name);
					textView.setText(area.getArea());
				} else {
					GymDetail detail = (GymDetail) item;
					view = getActivity().getLayoutInflater().inflate(
							R.layout.gym_list_item, null);
					ImageView coverView = (ImageView) view
							.findViewById(R.id.gym_list_item_image_cover);
					View yudingView = view
							.findViewById(R.id.gym_list_item_layout_yuding);
					TextView nameView = (TextView) view
							.findViewById(R.id.gym_list_item_text_name);
					TextView tvJoin = (TextView) view
							.findViewById(R.id.tv_join);
					TextView locationView = (TextView) view
							.findViewById(R.id.gym_list_item_text_location);
					TextView phoneView = (TextView) view
							.findViewById(R.id.gym_list_item_text_phone);

					// Copied into a final local so the click listener can capture it.
					final String gymId = detail.getId();
					yudingView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							yuding(gymId);
						}
					});
					try {
						// Example: with gymTimesMax 3 and 3 visits consumed, the button is
						// disabled. Any exception here is swallowed, so the row still renders with
						// the button enabled.
						if (detail.getTimesConsumed() >= gymTimesMax) {
							yudingView.setBackgroundResource(R.color.gray_888888);
							yudingView.setEnabled(false);
						}
					} catch (Exception e) {

					}
					// 设置图片
					String url = detail.getCoverBig();
					tvJoin.setText(detail.getVisitorNum() + "人加入");
					// The image URL is the photo domain followed by the gym's big cover path.
					ImageUitl.getImageLoader().displayImage(
							Config.URL_DOMAIN_PHOTO + url, coverView,
							ImageUitl.options);
					nameView.setText(detail.getName());
					locationView.setText(detail.getLocation());
					phoneView.setText(detail.getPhone());
				}
				return view;
			}
		};
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (position == 0) {
					// 第一行是分区标题，不做处理
				} else {
					MySerializable item = partitionDetails.get(position);
					// Header rows are AreaBrief and fail this test, so only gym rows open
					// GymDetailActivity, with the gym id passed as the "id" extra.
					if (item instanceof GymDetail) {
						GymDetail detail = (GymDetail) item;
						try {
							Intent intent = new Intent(getActivity(),
									GymDetailActivity.class);
							intent.putExtra("id", detail.getId());
							startActivity(intent);
							Config.addActivity(getActivity());

						} catch (Exception e) {
						}
					}
				}
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (totalItemCount == 0) {
					return;// 列表为空
				}
				// If the end of the list is reached and the last child's visible rect is at least
				// as tall as the child, the method returns early. For example, a 120-pixel row
				// fully on screen gives a rect height of 120, which ends the method.
				if ((firstVisibleItem + visibleItemCount) >= totalItemCount) { // 判断是否滚到最后一行
					View lastView = view.getChildAt(visibleItemCount - 1);
					Rect rect = new Rect();
					boolean isVisible = lastView.getGlobalVisibleRect(rect);

					Log.i("test", "isVisible=" + isVisible);
					// 如果最后一行可见
					if (isVisible
							&& (rect.bottom - rect.top >= lastView.getHeight())) {
						return;
					}
				}
				// Otherwise the area of the first visible row is looked up, directly for a header
				// or through the gym's area id for a gym row.
				MySerializable currentItem = partitionDetails
						.get(firstVisibleItem);
				if (currentItem instanceof AreaBrief) {
					// 分区的时候，判断是哪个分区
					AreaBrief ar1 = (AreaBrief) currentItem;
					for (int i = 0; i < partitionAreas.size(); i++) {
						AreaBrief ar2 = partitionAreas.get(i);
						if (ar2.getAreaId().endsWith(ar1.getAreaId())) {
						}
					}
				} else {
					// 健身房条目，判断所属分区
					GymDetail detail = (GymDetail) currentItem;
					for (int i = 0; i < partitionAreas.size(); i++) {
						AreaBrief ar2 = partitionAreas.get(i);
						if (ar2.getAreaId().endsWith(detail.getAreaId())) {
						}
					}
				}
			}
		});

		// 初始化handler
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// 预定
				case RequestManager.MSG_WHAT_RESPONSE_GYM_MAKE:
					// 关闭转轮提示
					mBufferDialog.dismiss();
					Bundle checkBundle = msg.getData();
					// A value of -1 marks a failed request. Any other value, including 0 when the
					// key is absent, goes on to parse the response.
					int returnCode = checkBundle.getInt("request", 0);
					if (returnCode != -1) {
						String strResult = checkBundle
								.getString("response");
						ResponseManager responseManager = new ResponseManager(
								strResult);
						// handleCmd gets the reply first. Only when it returns false is the code
						// checked, and only code 0 goes on to read "result".
						try {
							// 先交给通用命令处理
							if (!responseManager
									.handleCmd(getActivity())) {

								int code = responseManager.getCode();
								if (code == 0) {
									JSONObject json = responseManager.getDate();
									// 0 预约成功,1 未绑定手机,2 不是一卡通用户,3 一卡通已到期,4 功能被冻结
									int result = JSONUitl
											.getInt(json, "result");
									// Result 0 shows the server's successMsg. The parser is given
									// the dialog so that markup in the text can act on it.
									if (result == 0) {
										String str = JSONUitl.getString(json,
												"successMsg");
										TextParser parser = new TextParser(
												getActivity());
										CharSequence charSequence = parser
												.parseText(str);

										TipsDialog tipsDialog = new TipsDialog(
												getActivity());
										parser.setTipsDialog(tipsDialog);
										tipsDialog.setMsg(charSequence);
										tipsDialog.setTitle("温馨提示");
										tipsDialog.show();
									} else if (result == 1) {

										// Result 1 reuses the login/register dialog with
										// relabelled buttons: "confirm" opens phone binding and
										// "cancel" only dismisses.
										final ToRLDialog dialog = new ToRLDialog(
												getActivity());
										dialog.setMsgView("亲，您还未绑定手机号码，请先绑定。");
										dialog.setTitleView("温馨提示");
										dialog.setRegisterButton("确定");
										dialog.setLoginButton("取消");
										dialog.setOnLoginListener(new ToRLDialog.OnLoginListener() {

											@Override
											public void onLogin() {
												dialog.dismiss();
											}
										});
										dialog.setOnRegisterListener(new ToRLDialog.OnRegisterListener() {

											@Override
											public void onRegister() {
												Intent intent = new Intent(
														getActivity(),
														BindingPhoneActivity.class);
												getActivity()
														.startActivity(intent);
											}
										});
										dialog.show();
									} else if (result == 2) {
										// Result 2 adds a purchase button that opens PayActivity.
										TipsDialog tipsDialog = new TipsDialog(
												getActivity());
										tipsDialog.setTitle("温馨提示");
										tipsDialog.setBtnText("去购买");
										TextParser parser = new TextParser(
												getActivity());
										tipsDialog
												.setOnLoginListener(new TipsDialog.OnTrpListener() {

													@Override
													public void onRegister() {
														Intent intent = new Intent(
																getActivity(),
																PayActivity.class);
														getActivity()
																.startActivity(
																		intent);
													}
												});
										parser.setTipsDialog(tipsDialog);
										CharSequence charSequence = parser
												.parseText(YUDING_EMPTY);
										tipsDialog.setMsg(charSequence);
										tipsDialog.show();
									} else if (result == 3) {
										// Results 3 and 4 show fixed texts containing
										// activation-link markup for TextParser. Any other result
										// value shows no dialog at all.
										TipsDialog tipsDialog = new TipsDialog(
												getActivity());
										tipsDialog.setTitle("温馨提示");
										TextParser parser = new TextParser(
												getActivity());
										parser.setTipsDialog(tipsDialog);
										CharSequence charSequence = parser
												.parseText(YUDING_EXPIRED);
										tipsDialog.setMsg(charSequence);
										tipsDialog.show();
									} else if (result == 4) {
										TipsDialog tipsDialog = new TipsDialog(
												getActivity());
										tipsDialog.setTitle("温馨提示");
										TextParser parser = new TextParser(
												getActivity());
										parser.setTipsDialog(tipsDialog);
										CharSequence charSequence = parser
												.parseText(YUDING_FROZEN);
										tipsDialog.setMsg(charSequence);
										tipsDialog.show();
									}
								}
							}
						} catch (ActivityNotFoundException e) {
							// Covers the activity lookup failures that the calls in this block can
							// throw.
							ExceptionHandler.handleException(getActivity(), e);
						}

					}
					break;

				default:
					break;
				}
			}
		};
		// Created last, once mHandler exists, because the manager delivers its replies to that
		// handler.
		mRequestManager = new RequestManager(mHandler);

	}

	/**
	 * 预定健身工坊
	 * 
	 */
	private void yuding(String id) {

		// An anonymous user gets a login/register choice instead of a request. Each choice sets
		// Config.needTurn before opening its screen.
		if (Config.mUserBrief.isAnon()) {
			// 未登录，弹去登录/注册的页面
			final ToRLDialog dialog = new ToRLDialog(getActivity());
			dialog.setMsgView("请先登录");
			dialog.setOnLoginListener(new ToRLDialog.OnLoginListener() {

				@Override
				public void onLogin() {
					Config.needTurn = true;
					Intent intent = new Intent(getActivity(),
							LoginActivity.class);
					startActivity(intent);
					Config.addActivity(getActivity());
				}
			});
			dialog.setOnRegisterListener(new ToRLDialog.OnRegisterListener() {

				@Override
				public void onRegister() {
					Config.needTurn = true;
					Intent intent = new Intent(getActivity(),
							RegisterActivity.class);
					startActivity(intent);
					Config.addActivity(getActivity());
				}
			});
			dialog.show();

		} else {

			// The spinner must be shown before the request, since the MSG_WHAT_RESPONSE_GYM_MAKE
			// case is what dismisses it.
			mBufferDialog.show();
			// 访问接口预定健身工坊
			mRequestManager.gymMake(id, "1", null);
		}
	}

	/**
	 * 刷新数据
	 */
	public void refresh() {

		// Follows the same order as init. notifyDataSetChanged must come last because the adapter
		// reads partitionDetails only when it draws, and the tab highlight resets to the first
		// area.
		mGymDetails = null;
		mGymDetails = O2OActivity.getCurrentGymDetails();
		gymTimesMax = O2OActivity.getGymTimesMax();
		getPartitions(mGymDetails);
		refreshAreaLayout(0);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 分区 排序
	 * 
	 */
	private void getPartitions(List<GymDetail> gList) {
		// map holds group index to rows (header first, then gyms); arbf holds the matching headers
		// and is kept aligned with map through the sort.
		Map<Integer, List<MySerializable>> map = new HashMap<Integer, List<MySerializable>>();
		List<AreaBrief> arbf = new ArrayList<AreaBrief>();

		// Both output lists are replaced before the empty check, so null or empty input leaves
		// empty lists rather than the previous data.
		partitionDetails = new ArrayList<MySerializable>();
		partitionAreas = new ArrayList<AreaBrief>();

		// 如果列表为空的时候，直接返回
		if (gList == null || gList.isEmpty()) {
			return;
		}

		// Area id to area name. With duplicate ids the last gym's name wins, and HashMap order
		// makes the group order arbitrary before sorting.
		Map<String, String> areaId = new HashMap<String, String>();
		for (int i = 0; i < gList.size(); i++) {
			GymDetail g = gList.get(i);
			areaId.put(g.getAreaId(), g.getArea());
		}

		Iterator<String> iter = areaId.keySet().iterator();
		int k = 0;
		while (iter.hasNext()) {// 遍历得到区
			String str = iter.next();

			List<MySerializable> list = new ArrayList<MySerializable>();
			// 先添加分区名
			AreaBrief areaBrief = new AreaBrief();
			areaBrief.setAreaId(str);
			areaBrief.setArea(areaId.get(str));

			// 添加头
			list.add(areaBrief);
			// 添加头
			arbf.add(areaBrief);

			// A gym joins this group when the group's area id equals the gym's area id.
			for (int i = 0; i < gList.size(); i++) {// 比对属于此的分区
				GymDetail g = gList.get(i);
				if (str.equals(g.getAreaId())) {
					list.add(g);
				}
			}

			// 添加分类列表
			map.put(k, list);
			// The keys stay consecutive from 0, so the sort below can index the map like an array.
			k++;
		}

		// 按数据量排序
		// 从分区量多的区来显示
		for (int i = 0; i < map.size(); i++) {
			// 遍历每一区域
			LogUtil.d("size", map.get(i).size() + "");

			// Bubble sort by descending group size; a group's size counts its header, so it is the
			// gym count plus one. Example: sizes [2,4,3] become [4,2,3] and then [4,3,2] in the
			// first pass. Equal sizes are not swapped, and arbf is swapped in step with the map.
			for (int j = 0; j < map.size() - i - 1; j++) {
				if (map.get(j).size() < map.get(j + 1).size()) {
					List<MySerializable> lst = map.get(j);
					map.put(j, map.get(j + 1));
					map.put(j + 1, lst);

					AreaBrief ar = arbf.get(j);
					arbf.set(j, arbf.get(j + 1));
					arbf.set(j + 1, ar);
				}
			}
		}

		// 按排序结果依次取出数据和区域
		for (int i = 0; i < map.size(); i++) {
			// Concatenates the sorted groups into the flat list and records their headers in the
			// same order.
			partitionDetails.addAll(map.get(i));
			partitionAreas.add(arbf.get(i));
		}

		LogUtil.d("test", map.size() + "");

	}

	/**
	 * 刷新顶部滑动区，传的参数是现在要刷新到哪个position高亮显示
	 * 
	 * @param current
	 */
	private void refreshAreaLayout(int current) {
		// The old tabs are cleared first so repeated calls do not add duplicates.
		areaLayout.removeAllViews();
		if (partitionAreas != null) {
			for (int i = 0; i < partitionAreas.size(); i++) {
				final AreaBrief areaBrief = partitionAreas.get(i);
				View view = getActivity().getLayoutInflater().inflate(
						R.layout.fg_list_scrollitem, null);
				TextView textView = (TextView) view
						.findViewById(R.id.fg_list_scrollitem_text_name);
				View statusView = view
						.findViewById(R.id.fg_list_scrollitem_view_status);
				textView.setText(areaBrief.getArea());
				// Only the tab at index current shows the status indicator.
				if (current == i) {// 高亮为选中状态
					statusView.setVisibility(View.VISIBLE);
				} else {
					statusView.setVisibility(View.GONE);
				}
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Finds the header row holding this tab's AreaBrief; both lists share the
						// objects built in getPartitions. setSelection then scrolls that header to
						// the top.
						for (int i = 0; i < partitionDetails.size(); i++) {
							MySerializable item = partitionDetails.get(i);
							if (item instanceof AreaBrief) {
								AreaBrief area = (AreaBrief) item;
								if (area.equals(areaBrief)) {
									// 跳到该分区的标题行
									listView.setSelection(i);
								}
							}
						}
					}
				});
				areaLayout.addView(view);
			}
		}
	}

	// Listens for one custom action; onDestroyView unregisters the receiver.
	public void regReceiver() {
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("com.velrilia.update.city");

		// 注册接收城市更新的通知
		SystemUtil.registerReceiver(getActivity(), receiver, mFilter);
	}

	class MyBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.d("isin", "insi");
			// Only this action causes a reaction; any other action is ignored.
			if (intent.getAction().equals("com.velrilia.update.city")) {

				listView.setSelection(18);
			}
		}
	}

	// The flag is cleared after the reload is requested, so each raised flag triggers one reload
	// from here.
	@Override
	public void onResume() {

		super.onResume();
		// Paired with MobclickAgent.onPause in onPause for session tracking.
		MobclickAgent.onResume(getActivity());
		if (Config.gymNeedRefresh) {
			O2OActivity.go();
			Config.gymNeedRefresh = false;
		}
	}

	@Override
	public void onPause() {
		MobclickAgent.onPause(getActivity());
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// Matches the registration made from onCreateView, so the receiver does not outlive this
		// view.
		getActivity().unregisterReceiver(receiver);
		super.onDestroyView();
	}

}
