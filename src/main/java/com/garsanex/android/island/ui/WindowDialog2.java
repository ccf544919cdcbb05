/*
 * Wraps an Android Dialog around a Window2: the dialog's show and dismiss events drive appear()
 * and discard(), and createDialog's arguments pass unchanged to Window2.createDialog. Call
 * createDialog before WDShowDialog or WDDismissDialog, which do nothing while mDialog is null.
 */
package com.garsanex.android.island.ui;

import android.app.Dialog;
import android.content.DialogInterface;

import com.garsanex.android.island.R;

import org.cocos2d.nodes.CCDirector;

public class WindowDialog2 extends Window2 {

    public Dialog mDialog;

    @Override
    public void createDialog(Object... objects) {
        // Built only once; later calls reuse it, so getTheme() only matters on the first call.
        if (mDialog == null) {
            mDialog = new Dialog(CCDirector.sharedDirector().getActivity(), getTheme());
        }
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
        super.createDialog(objects);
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
