/*
 * Callback that receives an EditTextBackEvent and its text on the back key.
 */
package com.garsanex.android.common.view;

public interface EditTextListener {

    void onBackKey(EditTextBackEvent editText, String text);
}
