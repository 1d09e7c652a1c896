// Stand-in for the Alipay SDK (com.alipay.sdk), an outside billing library that no registry
// serves as a jar: a replacement written from this app's calls.
//
// It answers unpaid: pay returns UNPAID, status 6001 (the payment was not made). Only a test may
// set another answer, with setNextResult, which the next pay call returns once.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.concurrent.atomic.AtomicReference;

public class PayTask {

	public static final String UNPAID = "resultStatus={6001};memo={Alipay is not available};result={}";

	private static final AtomicReference<String> nextResult = new AtomicReference<String>();

	public PayTask(Activity activity) {
	}

	/** Returns the result string of the payment of orderInfo; here, UNPAID. */
	public String pay(String orderInfo) {
		String result = nextResult.getAndSet(null);
		return result != null ? result : UNPAID;
	}

	/** For tests only: the answer of the next pay call, consumed once. */
	public static void setNextResult(String result) {
		nextResult.set(result);
	}
}
