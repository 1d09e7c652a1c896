/*
 * Shows any exception's message to the user as a short Toast. It also checks whether the exception
 * is one of this package's two exception types.
 */
package com.velrilia.exception;

import android.content.Context;
import android.widget.Toast;

/**
 * 异常处理类
 * 
 */
public class ExceptionHandler {

	/**
	 * 异常处理方法
	 * 
	 * @param context
	 *            app application上下文
	 * @param e
	 *            异常
	 */
	public static void handleException(Context context, Exception e) {
		// The message comes from getMessage(), so a ConnectDefeatedException built without a
		// custom message shows 网络错误.
		Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();

		if (e instanceof ConnectDefeatedException) {
			ConnectDefeatedException ce = (ConnectDefeatedException) e;
		} else if (e instanceof ActivityNotFoundException) {
			ActivityNotFoundException ane = (ActivityNotFoundException) e;
		}
	}
}
