/*
 * A ScrollView that takes over a touch gesture only when its own interception logic agrees and the
 * gesture detector reports a mostly vertical scroll, so horizontal drags stay with child views.
 * The canScroll flag latches: once a move is judged horizontal it stays false until ACTION_UP
 * resets it.
 */
package com.velrilia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class VerticalScrollView extends ScrollView {
	private GestureDetector mGestureDetector;
	View.OnTouchListener mGestureListener;
	// 是否可以滑动，用于判断是否触屏事件是上下滑动，还是左右滑动
	private boolean canScroll = true;

	public VerticalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(new YScrollDetector());
	}

	 
	@Override  
	public boolean onInterceptTouchEvent(MotionEvent ev) {  
	    boolean ret = false;  
	    //此函数是决定是否拦截，拦截后本函数返回true进入onTouchEvent(e)  
	    //判断是否拦截与内容布局是否小于ScollView的大小有关。。。  
	    if (ev.getAction() == MotionEvent.ACTION_UP) {  
	        //触屏事件松末，恢复滚动状态  
	        canScroll = true;  
	    }  
	    // The bitwise & evaluates both sides, so the detector sees every event, ACTION_DOWN
	    // included, even when super declines.
	    ret = super.onInterceptTouchEvent(ev)  
	            & mGestureDetector.onTouchEvent(ev);  
	    return ret;  
	}  
	  
	class YScrollDetector extends GestureDetector.SimpleOnGestureListener {  
	    @Override  
	    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,  
	            float distanceY) { 
	        if (canScroll) {  
	            // distanceX，distanceY表示每次事件移动的距离  
	            if (Math.abs(distanceY) >= Math.abs(distanceX)) {  
	                canScroll = true;  
	            } else {  
	                canScroll = false;  
	            }  
	        }  
	        return canScroll;  
	    }  
	}  
}
