/*
 * Callback for an IME back event, given the EditTextBackEvent control and a text string.
 */
package com.garsanex.android.common.view;

public interface EditTextImeBackListener {
	public abstract void onImeBack(EditTextBackEvent ctrl, String text);
}
