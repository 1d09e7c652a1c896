/*
 * Runs the numeric keypad shown next to the video: it finds the digit, confirm and backspace
 * buttons in the Activity's layout, squares them once before their first draw, and builds the
 * typed number in a text view. Entry is limited to three digits with no leading zero. Confirm
 * hands the parsed number, or -1 when nothing was typed, to the abstract result method that the
 * caller implements.
 */
package com.velrilia.activity.conctoller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrilia.R;

/**
 * 右侧键盘
 */
public abstract class Play_keyboard {
	private TextView nameView,valueView;
	private Button[] numberButton;
	private Button sureButton,backspaceButton;
	/**
	 * Index i holds the id of the button for digit i, which matches the ten-slot button array.
	 */
	private static final int[] numberButtonIds={R.id.keyboard_button_zero,R.id.keyboard_button_one,R.id.keyboard_button_two,R.id.keyboard_button_three,R.id.keyboard_button_four,R.id.keyboard_button_five,R.id.keyboard_button_six,R.id.keyboard_button_seven,R.id.keyboard_button_eight,R.id.keyboard_button_nine};
	private KeyBoardOnClickListener mKeyBoardOnClickListener;
	private Activity mActivity;
	

	
	/**
	 * The Activity's layout must already contain every keypad view, since loadView looks them up
	 * from it.
	 */
	public Play_keyboard(Activity mActivity){
		this.mActivity=mActivity;
		loadView();
		loadListener();
	}

	@SuppressLint("HandlerLeak")
	private void loadView() {

		sureButton=(Button) mActivity.findViewById(R.id.keyboard_button_sure);
		backspaceButton=(Button) mActivity.findViewById(R.id.keyboard_button_backspace);
		valueView=(TextView) mActivity.findViewById(R.id.keyboard_text_value);
		nameView=(TextView) mActivity.findViewById(R.id.keyboard_text_name);
		
		numberButton=new Button[10];
		for(int i=0;i<numberButtonIds.length;i++){
			numberButton[i]=(Button) mActivity.findViewById(numberButtonIds[i]);
			//等比例
			reSizeNumberButton(numberButton[i]);
		}
		reSizeNumberButton(sureButton);
		reSizeNumberButton(backspaceButton);
	}
	
	private void loadListener(){
		mKeyBoardOnClickListener=new KeyBoardOnClickListener();
		for(int i=0;i<numberButtonIds.length;i++){
			numberButton[i].setOnClickListener(mKeyBoardOnClickListener);
		}
		sureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String key = valueView.getText().toString();
				//如果有输入，提交输入的数值
				if(key!=null && key.length()>0){
					// If parsing throws, 0 is passed on; the digits and three-character limit from
					// addValue keep the text to a number from 1 to 999.
					int result = 0;
					try {
						result = Integer.parseInt(key);
					} catch (Exception e) {}
					result(result);
				}
				//如果不输入，活动关闭
				else {
					result(-1);
				}
			}
		});
		backspaceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backspace();
			}
		});
	}
	/**
	 * 等比例设置按钮大小
	 * @param button
	 */
	private void reSizeNumberButton(final Button button){
		// Runs once, just before the first draw: it sets both sides to the smaller measured side,
		// so 120 wide by 90 high becomes 90 by 90, then removes itself; returning true lets that
		// draw go ahead.
		button.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				int w=button.getMeasuredWidth(),h=button.getMeasuredHeight();
				RelativeLayout.LayoutParams layoutParams=(RelativeLayout.LayoutParams) button.getLayoutParams();
				if(w<h){
					layoutParams.width=w;
					layoutParams.height=w;
				}else{
					layoutParams.width=h;
					layoutParams.height=h;
				}
				button.setLayoutParams(layoutParams);
				button.getViewTreeObserver().removeOnPreDrawListener(this);
				return true;
			}
		});

	}
	/**
	 * 删除
	 */
	private void backspace(){
		// Removes the last typed digit and does nothing on empty text, so "407" becomes "40".
		String num = valueView.getText().toString();
		if(num!=null && num.length()>0){
			StringBuffer buffer = new StringBuffer(num);
			buffer.deleteCharAt(buffer.length()-1);  
			if(buffer.length()>0){
				valueView.setText(buffer);
			}else {
				valueView.setText("");
			}
		}
	}
	/**
	 * 添加数字
	 */
	private void addValue(int number){
	    String value = valueView.getText().toString();
	    // A 0 typed first is ignored, which keeps leading zeros out.
	    if(value==null || value.length()==0){
		    	if(number!=0){
			    	valueView.setText(String.valueOf(number));
		    	}
	    }else {
			// Once three digits are present the rest are ignored: keys 4, 0, 7, 2 give "407", so
			// the largest value is 999.
			if(value.length()>=3)return;
			value += String.valueOf(number);
			valueView.setText(value);
	    }

	}
	
	/**
	 * Clears the typed digits so the next counter starts with empty text.
	 */
	public void reset(){
		valueView.setText("");
	}
	
	public void setActionName(String name){
		nameView.setText(name);
	}
	
	/**
	 * 结果 结果小于0为取消
	 * @param result
	 */
	public abstract void result(int result);
	
	/**
	 * Shared by all ten digit buttons; it maps the clicked view's id to its digit and adds it
	 * through addValue.
	 */
	private class KeyBoardOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) 
		{
			int id=v.getId();
			if (id==R.id.keyboard_button_zero) {
				addValue(0);
			}
			else if (id==R.id.keyboard_button_one) {
				addValue(1);
			}
			else if (id==R.id.keyboard_button_two) {
				addValue(2);
			}
			else if (id==R.id.keyboard_button_three) {
				addValue(3);
			}
			else if (id==R.id.keyboard_button_four) {
				addValue(4);
			}
			else if (id==R.id.keyboard_button_five) {
				addValue(5);
			}
			else if (id==R.id.keyboard_button_six) {
				addValue(6);
			}
			else if (id==R.id.keyboard_button_seven) {
				addValue(7);
			}
			else if (id==R.id.keyboard_button_eight) {
				addValue(8);
			}
			else if (id==R.id.keyboard_button_nine) {
				addValue(9);
			}
		}
	}
	

}
