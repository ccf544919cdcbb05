/*
 * Base for orientation-aware popups whose builders take arguments; those arguments are kept so
 * they can be passed again when the dialog is rebuilt. createDialog picks the portrait or
 * landscape builder the same way Window.createDialog does. On success it replaces its orientation
 * observer with one that calls onOrientationChanged with the same args. appear only stops touch
 * dispatch and pauses the director, and discard removes the observer and resumes both without
 * checking for other open windows. The orientation alert is an AlertSingleLayer alert with a fixed
 * message.
 */
package com.garsanex.android.island.ui;

import android.content.res.Configuration;
import android.util.Log;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.AlertSingleLayer;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class Window2 {
    protected NotificationObserver mNotifyObserver;
    protected boolean mInitFailed;

    /**
     * Called by the observer with the arguments the dialog was created with, so a rebuild after
     * rotation keeps them.
     */
    public void onOrientationChanged(Object... args)
    {
        createDialog(args);
    }

    public void createDialog(final Object... args)
    {
        preInit();

        int orientation = CCDirector.sharedDirector().getActivity().getResources().getConfiguration().orientation;
        // With the defaults, a portrait device reaches the last branch, so a landscape-only window
        // shows the alert and is marked failed.
        if (orientation == Configuration.ORIENTATION_PORTRAIT && canPortrait())
        {
            createPortraitDialog(args);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT && canPortrait()) {
            showOrientationAlert();
            initDialogFail();
        }
        else if (orientation == Configuration.ORIENTATION_LANDSCAPE && canLandscape())
        {
            createLandScapeDialog(args);
        }
        else {
            showOrientationAlert();
            initDialogFail();
        }

        // Only a successfully built dialog listens for orientation changes. Each rebuild replaces
        // the previously registered observer.
        if (!mInitFailed)
        {
            if (mNotifyObserver != null)
                NotificationCenter.defaultCenter().removeObserver(mNotifyObserver);
            mNotifyObserver = new NotificationObserver("NotifyOrientationChanged") {
                @Override
                public void onMessage(Object sender, Object data) {
                    onOrientationChanged(args);
                }
            };
            NotificationCenter.defaultCenter().addObserver(mNotifyObserver);
        }
    }

    /**
     * Marks failure so createDialog skips observer registration, then resumes input and the
     * director.
     */
    public void initDialogFail()
    {
        mInitFailed = true;

        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
        CCDirector.sharedDirector().resume();
    }

    /**
     * When the orientation is not allowed, input and the director are resumed and failure is
     * recorded before false is returned.
     */
    public boolean canInitDialog()
    {
        if (!checkOrientation())
        {
            CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
            CCDirector.sharedDirector().resume();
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
     * False only for portrait with canPortrait false or landscape with canLandscape false; other
     * orientation values pass, and the alert and debug log appear only when requested.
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

            Log.d("WindowsManager", "can't show in current orientation");
        }

        return result;
    }

    public void appear()
    {
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
        CCDirector.sharedDirector().pause();
    }

    /**
     * Removes the orientation observer and resumes input and the director on every call.
     */
    public void discard()
    {
        NotificationCenter.defaultCenter().removeObserver(mNotifyObserver);

        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
        CCDirector.sharedDirector().resume();
    }

    /**
     * Shows one alert with the warning title, the fixed message and an OK button; the remaining
     * arguments are null.
     */
    public void showOrientationAlert()
    {
        AlertSingleLayer.showAlert(Game.getStringById(R.string.warningTitleText),
                "!!! Переверни экран, недотепа !!!",
                Game.getStringById(R.string.buttonOkText),
                null,
                null,
                null);
    }

    public boolean canLandscape()
    {
        return true;
    }

    public boolean canPortrait()
    {
        return false;
    }

    public void preInit() {}
    public void createLandScapeDialog(Object... args) {}
    public void createPortraitDialog(Object... args) {}
}
