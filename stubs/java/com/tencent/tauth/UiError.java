// Stand-in for the QQ Connect SDK (com.tencent.tauth), an outside library that no registry serves
// as a jar: a replacement written from this app's calls.
package com.tencent.tauth;

/** Why a QQ sign-in failed. */
public class UiError {

	public int errorCode;
	public String errorMessage;
	public String errorDetail;

	public UiError(int errorCode, String errorMessage, String errorDetail) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.errorDetail = errorDetail;
	}
}
