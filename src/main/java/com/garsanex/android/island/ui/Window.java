/*
 * Base for popups that are built for the current screen orientation and that pause the game while
 * open. createDialog chooses createPortraitDialog or createLandScapeDialog from the orientation
 * and the canPortrait/canLandscape answers. Otherwise it shows the orientation alert and records
 * failure through initDialogFail, which resumes input and the director. appear registers the
 * window with WindowsManager, subscribes to orientation-change notifications that rebuild the
 * dialog, and pauses the game. discard removes both and resumes only when WindowsManager holds no
 * windows. By default only landscape is allowed.
 */
package com.garsanex.android.island.ui;

import android.content.res.Configuration;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class Window {
    public NotificationObserver mNotifyObserver;
    public boolean mInitFailed;

    public void onOrientationChanged()
    {
        createDialog();

        debug("onOrientationChanged");
    }

    public void createDialog()
    {
        // Each attempt starts clean, so a window that failed once can appear on a later try.
        mInitFailed = false;
        preInit();

        int orientation = CCDirector.sharedDirector().getActivity().getResources().getConfiguration().orientation;
        // With the defaults, a landscape device builds the landscape dialog, while a portrait one
        // reaches the last branch and gets the alert.
        if (orientation == Configuration.ORIENTATION_PORTRAIT && canPortrait())
        {
            createPortraitDialog();
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT && canPortrait()) {
            showOrientationAlert();
            initDialogFail();
        }
        else if (orientation == Configuration.ORIENTATION_LANDSCAPE && canLandscape())
        {
            createLandScapeDialog();
        }
        else {
            showOrientationAlert();
            initDialogFail();
        }
    }

    public void initDialogFail()
    {
        // Marks failure so a later appear() does nothing, and undoes the input stop and pause that
        // a caller may have applied before building.
        this.mInitFailed = true;

        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
        CCDirector.sharedDirector().resume();
    }

    public boolean canInitDialog()
    {
        if (!checkOrientation())
        {
            initDialogFail();
            return false;
        }

        return true;
    }

    public boolean checkOrientation()
    {
        return checkOrientation(false);
    }

    /**
     * Returns false only when the orientation is portrait or landscape and that one is disallowed;
     * any other orientation value passes.
     */
    public boolean checkOrientation(boolean showOrientationAlertIfNeeded)
    {
        int orientation = CCDirector.sharedDirector().getActivity().getResources().getConfiguration().orientation;
        boolean result = true;
        if ((orientation == Configuration.ORIENTATION_PORTRAIT && !canPortrait())
                || (orientation == Configuration.ORIENTATION_LANDSCAPE && !canLandscape()))
        {
            result = false;
        }

        if (!result && showOrientationAlertIfNeeded)
        {
            showOrientationAlert();

            debug("can't show in current orientation");
        }

        return result;
    }

    public void appear()
    {
        if (mInitFailed)
        {
            return;
        }

        WindowsManager.getInstance().appearWindow(this);
        // Checked again after appearWindow, so the observer is only added while the window is not
        // marked failed.
        if (!mInitFailed)
        {
            mNotifyObserver = new NotificationObserver("NotifyOrientationChanged") {
                @Override
                public void onMessage(Object sender, Object data) {
                    onOrientationChanged();
                }
            };
            NotificationCenter.defaultCenter().addObserver(mNotifyObserver);
        }

        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();
    }

    public void discard()
    {
        WindowsManager.getInstance().discardWindow(this);

        NotificationCenter.defaultCenter().removeObserver(mNotifyObserver);

        // Input and the director stay paused while any other window is still registered with
        // WindowsManager.
        if (WindowsManager.getInstance().mWindows.size() == 0)
        {
            CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
            CCDirector.sharedDirector().resume();
        }
    }

    public void showOrientationAlert() {
        WindowsManager.getInstance().showOrientationAlert();
    }

    private void debug(String txt)
    {
    }

    public boolean canLandscape()
    {
        return true;
    }

    public boolean canPortrait()
    {
        return false;
    }

    public void createLandScapeDialog() {}
    public void createPortraitDialog() {}
    public void preInit() {}
}
