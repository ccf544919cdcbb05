/*
 * Base for the controllers attached to an FzView. It holds the owning view, never null, and pauses
 * or resumes the subclass's web view only on API 11 and up.
 */
package com.elravo.fzmobile.fzview;

import android.annotation.TargetApi;
import android.os.Build;

import com.elravo.fzmobile.webview.JSWebView;

public abstract class FzViewController {

    private final FzView fzView;

    /**
     * A null view is rejected here, so getFzView never returns null to subclasses.
     */
    public FzViewController(FzView fzView) {
        if (fzView == null) {
            throw new NullPointerException("fzView must not be null");
        }
        this.fzView = fzView;
    }

    protected FzView getFzView() {
        return fzView;
    }

    /**
     * Calls {@link JSWebView#onPause()} <i>only</i> for sdk version >= 11.
     */
    @TargetApi(11)
    protected void pauseWebView() {
        if (Build.VERSION.SDK_INT >= 11) {
            getWebView().onPause();
        }
    }

    /**
     * Calls {@link JSWebView#onResume()} <i>only</i> for sdk version >= 11.
     */
    @TargetApi(11)
    protected void resumeWebView() {
        if (Build.VERSION.SDK_INT >= 11) {
            getWebView().onResume();
        }
    }

    protected abstract JSWebView getWebView();

}
