/*
 * Shows a single "more games" dialog over a paused cocos2d scene, filling its list from a shared
 * controller and reacting to that controller's load callbacks. showDialog sets a static flag so
 * only one window can be open at a time, pauses the director and builds the window on the UI
 * thread via the GL view. The flag is cleared when the dialog is dismissed or when dialog setup
 * fails. Dismiss and cancel handling is queued back onto the GL thread.
 */
package com.garsanex.android.island;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.garsanex.android.island.ui.WindowDialog;

import org.cocos2d.nodes.CCDirector;

public class MoreGamesWindow extends WindowDialog implements MoreGamesController.MoreGamesDelegate{
    /**
     * Set before the window exists and cleared only on dismiss or failed setup, so repeated calls
     * while a window is pending or open do nothing.
     */
    private static boolean showed;
    /**
     * Static, so one controller and its adapter are reused across windows; each new window
     * registers itself as the delegate again.
     */
    private static MoreGamesController mController;


    public static void showDialog(){
        if(showed)
            return;

        showed = true;
        CCDirector.sharedDirector().pause();
        // Posting to the view builds the dialog on the UI thread rather than on the caller's
        // thread.
        CCDirector.sharedDirector().getOpenGLView().post(new Runnable() {
            @Override
            public void run() {
                new MoreGamesWindow();
            }
        });
    }

    public void createLandScapeDialog(Object ... params) {
        mDialog.setContentView(R.layout.moregames_view);

        Activity activity = CCDirector.sharedDirector().getActivity();

        if(mController == null)
            mController = new MoreGamesController(activity);

        mController.setDelegate(this);
        ListView list = (ListView)mDialog.findViewById(R.id.listview);
        list.setAdapter(mController.getAdapter());
        list.setDivider(null);
        list.setDividerHeight(0);

        // The load result arrives through onSuccess or onFailure, which change views in this
        // dialog.
        mController.updateMoreGames();

        Button butClose = (Button)mDialog.findViewById(R.id.but_close);
        butClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.cancel();
            }
        });

        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on the GL thread, so a later showDialog sees showed as false only after
                // this queued event has run.
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        showed = false;
                        discard();
                    }
                });
            }
        });

        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // A cancel also dismisses the dialog, so the dismiss listener still resets the
                // flag; this listener only adds the click sound.
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        actionClose();
                    }
                });
            }
        });

        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                appear();
            }
        });

        mDialog.show();
    }

    @Override
    public void initDialogFail(){
        super.initDialogFail();
        // Clears the flag so a later showDialog can try again.
        showed = false;
    }

    public void createPortraitDialog(Object... params) {

    }

    public MoreGamesWindow(){
        createDialog();
    }

    @Override
    public int getTheme() {
        return R.style.MoreGamesTheme;
    }

    private void actionClose(){
        SoundSystem.playSound(R.raw.mouse_click);
    }

    protected void hideProgress() {
        View progress = mDialog.findViewById(R.id.progressBar1);
        progress.setVisibility(View.GONE);
    }

    @Override
    public void onSuccess() {
        hideProgress();
    }

    @Override
    public void onFailure() {
        hideProgress();
        // The failure text appears only when the list is empty, so entries already in the shared
        // adapter stay visible after a failed load.
        if (mController.getAdapter().getCount() == 0) {
            View failLoad = mDialog.findViewById(R.id.textView_failload);
            failLoad.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClicked() {
        // Dismissing rather than cancelling skips the click sound, but the dismiss listener still
        // runs.
        mDialog.dismiss();
    }
}
