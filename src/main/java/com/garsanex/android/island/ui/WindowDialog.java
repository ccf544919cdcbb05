/*
 * Wraps an Android Dialog around a Window and links the dialog's show and dismiss events to the
 * window's appear() and discard(). createDialog must run before WDShowDialog or WDDismissDialog,
 * which do nothing while mDialog is null.
 */
package com.garsanex.android.island.ui;

import android.app.Dialog;
import android.content.DialogInterface;

import com.garsanex.android.island.R;

import org.cocos2d.nodes.CCDirector;

public class WindowDialog extends Window {

    public Dialog mDialog;

    @Override
    public void createDialog() {
        // Built only once; later calls reuse it, so getTheme() only matters on the first call.
        if (mDialog == null) {
            mDialog = new Dialog(CCDirector.sharedDirector().getActivity(), getTheme());
        }
        // The listeners are set again on every call, replacing the earlier ones.
        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                appear();
            }
        });
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                discard();
            }
        });
        super.createDialog();
    }

    public Dialog dialog() {
        return mDialog;
    }

    public void WDDismissDialog() {
        if (mDialog != null)
            mDialog.dismiss();
    }

    public void WDShowDialog() {
        if (mDialog != null)
            mDialog.show();
    }
    public int getTheme() {
        return R.style.SettingsDialogTheme;
    }
}
