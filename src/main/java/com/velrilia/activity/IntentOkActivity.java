/*
 * Confirmation screen that leads either to BodyDataActivity for the record named by the "recordId"
 * extra, or to HomeActivity. loadView reads the extra and finds the buttons before loadLinstener
 * attaches their click handlers. Back presses are passed to ActivityUitl.onBackPressed instead of
 * the default behaviour.
 */
package com.velrilia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.velrilia.R;
import com.velrilia.config.Config;
import com.velrilia.util.ActivityUitl;
import com.umeng.analytics.MobclickAgent;

public class IntentOkActivity extends Activity {
	private String recordId;
	
	private Button toIndex3Button;
	private Button toBefore3Button;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intentok);
		
		loadView();
		loadLinstener();
	}
	
	@Override
	public void onBackPressed() {
		ActivityUitl.onBackPressed(this);
	}
	
	private void loadView() {
		try {
			// If the extra is absent, recordId stays null and is still forwarded as "id".
			recordId = this.getIntent().getStringExtra("recordId");
		} catch (Exception e) {
		}
		toIndex3Button = (Button)findViewById(R.id.choose3_button_to_index);
		toBefore3Button = (Button)findViewById(R.id.choose3_button_tobefore);
	}
	
	private void loadLinstener() {
		toBefore3Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(IntentOkActivity.this, BodyDataActivity.class);
				// Opens the body data screen with "type" false, along with the saved record id.
				intent.putExtra("type", false);
				intent.putExtra("id", recordId);
				IntentOkActivity.this.startActivity(intent);
				Config.addActivity(IntentOkActivity.this);
			}
		});
		toIndex3Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(IntentOkActivity.this, HomeActivity.class);
				IntentOkActivity.this.startActivity(intent);
				Config.addActivity(IntentOkActivity.this);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Analytics timing, paired with the call in onPause.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
