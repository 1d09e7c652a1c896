/*
 * Shows the list of training plans fetched from the server and opens a detail screen for the
 * tapped plan. onCreate binds the views and preference first, then sends the list request, and
 * only then wires the click handlers. The reply handler fills entities, chooseDataEntity and
 * activeRecordEntity, which the item click listener later reads. The preference's select flag
 * decides whether the reply is also read for an active record, whose plan is then routed to
 * MyPlanInfoActivity instead of PlanInfoActivity.
 */
package com.velrilia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.adapter.SelectAdapter;
import com.velrilia.connect.RequestManager;
import com.velrilia.entity.ActiveRecordEntity;
import com.velrilia.entity.IntentChooseDataEntity;
import com.velrilia.entity.IntentsEntity;
import com.velrilia.entity.SourceIntentEntity;
import com.velrilia.util.LogUtil;
import com.velrilia.util.MyPreference;
import com.velrilia.view.BufferDialog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

/**
 * 训练计划列表选择调转
 *
 */
public class PlanSelectActivity extends Activity {

	private TextView tvTitle;// 标题
	private ImageButton ibBack;// 返回按钮
	private MyPreference pref;// 偏好设置
	private ListView lvPlan;// 课程列表
	/**
	 * Parsed from the reply's data object only when the select flag is on; its hasActive value is
	 * a string that is compared with "true".
	 */
	private IntentChooseDataEntity chooseDataEntity;// 计划选择实休类
	/**
	 * Set only when hasActive is "true"; the click listener compares its source plan title with
	 * the tapped row's title.
	 */
	private ActiveRecordEntity activeRecordEntity;// activerecord实体类
	// handler连接
	private Handler mHandler;
	private RequestManager mRequestManager;
	private BufferDialog mBufferDialog;

	// 计划列表
	private ArrayList<IntentsEntity> entities;
	private SelectAdapter selectAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plan_select);
		// initView must run first, because the handler built in getIntents and the listeners in
		// addListener use the pref, lvPlan and ibBack it assigns.
		initView();
		getIntents();
		addListener();
	}

	
	
	// 初始化界面
	public void initView() {
		tvTitle = (TextView) findViewById(R.id.tv_public_title);
		tvTitle.setText("训练计划");
		ibBack = (ImageButton) findViewById(R.id.btn_lift);
		pref = MyPreference.getInstance(PlanSelectActivity.this);
		lvPlan = (ListView) findViewById(R.id.lv_plan);

	}

	// 获取数据列表
	public void getIntents() {
		// 取得意图列表
		mBufferDialog = new BufferDialog(PlanSelectActivity.this);
		mBufferDialog.show();
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RequestManager.MSG_WHAT_INTENT_CHOOSE:
					Bundle data = msg.getData();
					// A request value of -1 marks a failed call. Only the dialog is closed, so the
					// list gets no adapter and there are no rows to click.
					if (data.getInt("request", 0) == -1) {
						mBufferDialog.dismiss();
					} else {
						String response = data.getString("response");
						LogUtil.d("intent_choose", response);
						Gson gson = new Gson();
						JsonParser parser = new JsonParser();
						JsonObject object = (JsonObject) parser.parse(response);
						JsonObject itObject = object.getAsJsonObject("data");
						// With the select flag on, data.activeRecord.sourceIntent is read before
						// hasActive is checked, so the reply must contain it whenever the flag is
						// set.
						if (pref.getIsSelect()) {
							JsonObject sourceObj = itObject.getAsJsonObject(
									"activeRecord").getAsJsonObject(
									"sourceIntent");
							SourceIntentEntity sourEntity = gson.fromJson(
									sourceObj, SourceIntentEntity.class);
							chooseDataEntity = gson.fromJson(itObject,
									IntentChooseDataEntity.class);
							entities = new ArrayList<IntentsEntity>();
							JsonArray array = object.getAsJsonObject("data")
									.getAsJsonArray("intents");
							for (int i = 0; i < array.size(); i++) {

								IntentsEntity entity = gson.fromJson(
										array.get(i), IntentsEntity.class);
								entities.add(entity);
							}
							selectAdapter = new SelectAdapter(
									PlanSelectActivity.this, entities,
									sourEntity.getId());
							lvPlan.setAdapter(selectAdapter);
							// Called after setAdapter, because the height calculation reads the
							// adapter from the ListView and returns early if none is set.
							setListViewHeightBasedOnChildren(lvPlan);
							// The full active record is parsed only when hasActive is the string
							// "true". Otherwise activeRecordEntity keeps its earlier value, which
							// is null on first load.
							if (chooseDataEntity.getHasActive()
									.equals("true")) {
								JsonObject active = object.getAsJsonObject(
										"data").getAsJsonObject("activeRecord");
								activeRecordEntity = gson.fromJson(active,
										ActiveRecordEntity.class);
								LogUtil.d("ActiveRecordEntity",
										activeRecordEntity.toString());
							}

						} else {
							entities = new ArrayList<IntentsEntity>();
							JsonArray array = object.getAsJsonObject("data")
									.getAsJsonArray("intents");
							for (int i = 0; i < array.size(); i++) {
								IntentsEntity entity = gson.fromJson(
										array.get(i), IntentsEntity.class);
								entities.add(entity);
							}
							// Without the select flag, the adapter gets the literal string "null"
							// in place of a source plan id.
							selectAdapter = new SelectAdapter(
									PlanSelectActivity.this, entities, "null");
							lvPlan.setAdapter(selectAdapter);
							setListViewHeightBasedOnChildren(lvPlan);

						}
						mBufferDialog.dismiss();
					}
					break;
				}
			}

		};
		// The manager reports back through mHandler, so the handler must exist before intentLists
		// sends the request.
		mRequestManager = new RequestManager(mHandler);
		mRequestManager.intentLists();
	}

	// 页面点击事件监听
	public void addListener() {
		//返回
		ibBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});
		//课表
		lvPlan.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long arg3) {
				// Only a tapped row whose title equals the active record's source plan title opens
				// MyPlanInfoActivity, keyed by the active record id. This needs the select flag on
				// and hasActive "true". Every other row opens PlanInfoActivity with the plan id
				// and type "coursers".
				if (pref.getIsSelect()) {
					if (chooseDataEntity.getHasActive().equals("true")) {
						if (entities
								.get(position)
								.getTitle()
								.equals(activeRecordEntity
										.getSourceIntent()
										.getTitle())) {
							Intent intent = new Intent(
									PlanSelectActivity.this,
									MyPlanInfoActivity.class);
							intent.putExtra("id", activeRecordEntity.getId());
						
							startActivity(intent);
						}
						else {
							Intent intent = new Intent(
									PlanSelectActivity.this,
									PlanInfoActivity.class);
							intent.putExtra("id", entities.get(position)
									.getId());
							intent.putExtra("type", "coursers");
							startActivity(intent);
						}
					} else {
						Intent intent = new Intent(PlanSelectActivity.this,
								PlanInfoActivity.class);
						intent.putExtra("id", entities.get(position).getId());
						intent.putExtra("type", "coursers");
						startActivity(intent);
					}
				} else {
					Intent intent = new Intent(PlanSelectActivity.this,
							PlanInfoActivity.class);
					intent.putExtra("id", entities.get(position).getId());
					intent.putExtra("type", "coursers");
					startActivity(intent);
				}
			}

		});

	}

	/**
	 * 根据所有子项的高度设置ListView的高度
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			// pre-condition
			return;
		}

		int totalHeight = 0;
		// Each row view is built fresh, with no recycled view, and measured with 0 specs, meaning
		// unspecified size, so its natural height is summed.
		for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
			// listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0);// 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight();// 统计所有子项的总高度
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Dividers sit only between rows, hence count minus one. Three rows of 100 px with a 2 px
		// divider give 300 + 2 × 2 = 304 px.
		params.height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);
	}

}
