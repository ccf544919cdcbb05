/*
 * A Dialog that builds its content for the current screen orientation and pauses the cocos2d
 * engine while it is shown. Each construction runs createWDialog, which attaches show and dismiss
 * listeners and calls the subclass's portrait or landscape builder if that orientation is allowed,
 * otherwise marking the window as failed. The constructor without a theme also subscribes to
 * orientation-change notifications and rebuilds on each one; discard() removes that subscription
 * and resumes the engine.
 */
package com.garsanex.android.island.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.util.Log;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.R;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class WindowOld extends Dialog {

    /**
     * Set only by the constructor without a theme, and only when the first build succeeded;
     * otherwise it stays null, which discard() checks.
     */
    protected NotificationObserver mNotifyObserver;
    /**
     * Set by initDialogFail when the current orientation isn't allowed; nothing here clears it.
     */
    protected boolean              mInitFailed;

    public WindowOld(int theme, Object... objects) {
        super(CCDirector.sharedDirector().getActivity(), theme);
        createWDialog(objects);
    }
    public WindowOld(final Object... objects) {
        super(CCDirector.sharedDirector().getActivity(), R.style.SettingsDialogTheme);
        createWDialog(objects);
        if (!mInitFailed) {
            mNotifyObserver = new NotificationObserver("NotifyOrientationChanged") {
                @Override
                public void onMessage(Object sender, Object param) {
                    // Reuses the constructor's arguments, so every rebuild sees the same objects.
                    WindowOld.this.createWDialog(objects);
                }
            };
            NotificationCenter.defaultCenter().addObserver(mNotifyObserver);
        }
    }

    public boolean canInitDialog() {
        boolean canInit = checkOrientation();
        if (!canInit) {
            CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
            CCDirector.sharedDirector().resume();

            initDialogFail();

            return false;
        }
        return true;
    }

    public boolean checkOrientation() {
        int orientation = CCDirector.sharedDirector().getActivity().getResources().getConfiguration().orientation;
        // False only in portrait when canPortrait() is false; landscape is accepted without
        // consulting canLandscape().
        return (! (orientation == Configuration.ORIENTATION_PORTRAIT) || canPortrait());
    }

    public boolean canLandscape() {
        return true;
    }
    /**
     * Portrait is refused by default, so a portrait build fails unless a subclass overrides this.
     */
    public boolean canPortrait() {
        return false;
    }

    public void preInit(){}

    public void createWDialog(Object... objects) {
        preInit();
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                appear();
            }
        });
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                discard();
            }
        });
        int orientation = CCDirector.sharedDirector().getActivity().getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT && canPortrait())
            createPortraitWDialog(objects);
        else if(orientation == Configuration.ORIENTATION_PORTRAIT && canPortrait()){
            Log.d("WindowsManager", "fail portrait dialog");
            initDialogFail();
        }
        else if(orientation == Configuration.ORIENTATION_LANDSCAPE && canLandscape())
            createLandScapeWDialog(objects);
        else {
            Log.d("WindowsManager", "fail landscape dialog");
            initDialogFail();
        }
    }

    public void createLandScapeWDialog(Object... objects) {}
    public void createPortraitWDialog(Object... objects) {}

    public void initDialogFail() {
        // Touch input and the director are re-enabled so the game keeps running after a failed
        // build.
        mInitFailed  = true;
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
        CCDirector.sharedDirector().resume();
    }

    public void appear() {
        // While the dialog is on screen, touch events stop reaching the cocos2d scene and the
        // director is paused.
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();
    }

    public void discard() {
        if (mNotifyObserver != null) {
            NotificationCenter.defaultCenter().removeObserver(mNotifyObserver);
        }
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
        CCDirector.sharedDirector().resume();
    }

}
