// Stand-in for the QQ Connect SDK (com.tencent.tauth), an outside library that no registry serves
// as a jar: a replacement written from this app's calls.
package com.tencent.tauth;

/** Hears how a QQ sign-in ended. */
public interface IUiListener {

	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
