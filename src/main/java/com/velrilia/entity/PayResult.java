package com.velrilia.entity;

/**
 * 支付宝支付结果，由 PayTask.pay 返回的字符串解析：
 * resultStatus={9000};result={...};memo={...}
 * 9000 支付成功，8000 等待确认，其余为失败。
 */
public class PayResult {
	private String resultStatus;

	public PayResult(String rawResult) {
		resultStatus = getValue(rawResult, "resultStatus");
	}

	/**
	 * The text between "key={" and the next "}"; null when the key is absent.
	 */
	private String getValue(String content, String key) {
		if (content == null) {
			return null;
		}
		String prefix = key + "={";
		int start = content.indexOf(prefix);
		if (start < 0) {
			return null;
		}
		start += prefix.length();
		int end = content.indexOf("}", start);
		if (end < 0) {
			return null;
		}
		return content.substring(start, end);
	}

	public String getResultStatus() {
		return resultStatus;
	}
}
