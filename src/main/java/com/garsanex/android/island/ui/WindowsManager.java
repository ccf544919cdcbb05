/*
 * Shared tracker of open Window objects, created on the first getInstance call. It locks the
 * activity's orientation while any open window supports only one orientation and unlocks it once
 * none does. appearWindow and discardWindow should be called in pairs as windows open and close.
 * Every orientation request goes through setRequestedOrientation, which skips free sensor rotation
 * while the saved canRotate preference is "false". The class also closes windows by class name and
 * picks where the rotate hint is shown.
 */
package com.garsanex.android.island.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;

import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.TutorialController;
import com.garsanex.android.island.minigame.MiniGameScene;

import java.util.ArrayList;

import org.cocos2d.nodes.CCDirector;

public class WindowsManager {

    private static String PREFS_PATH = "WindowsManagerPreferences";

    private static WindowsManager        instance;
    /**
     * These values equal Configuration.ORIENTATION_LANDSCAPE and ORIENTATION_PORTRAIT, which lets
     * lockOrientation pass the configuration value straight to lockScreenRotation.
     */
    public static final int LANDSCAPE_ORIENTATION = 2;
    public static final int VERTICAL_ORIENTATION  = 1;

    public ArrayList<Window> mWindows = new ArrayList<Window>();


    public static WindowsManager getInstance() {
        if (instance == null)
            instance = new WindowsManager();
        return instance;
    }

    public void appearWindow(Window window) {
        mWindows.add(window);
        // A window that supports both orientations, or neither, adds no lock.
        if (window.canLandscape() && !window.canPortrait())
            lockScreenRotation(LANDSCAPE_ORIENTATION);
        else if (!window.canLandscape() && window.canPortrait())
            lockScreenRotation(VERTICAL_ORIENTATION);
        debug("appear window = " + window.getClass().getSimpleName());
    }
    public void discardWindow(Window window) {
        mWindows.remove(window);
        // Unlocks only when no remaining window supports exactly one orientation; for example,
        // closing one landscape-only window while another landscape-only window stays open keeps
        // the lock.
        if (canUnLockOrientation())
            unLockOrientation();
        debug("discard window = " + window.getClass().getSimpleName());
    }

    /**
     * With a landscape-only window open, VERTICAL_ORIENTATION returns false; with no windows open,
     * any orientation returns true.
     */
    public boolean canSwitchOrientationTo(int orientation) {
        for (Window window : mWindows) {
            if (orientation == VERTICAL_ORIENTATION && !window.canPortrait())
                return false;
            if (orientation == LANDSCAPE_ORIENTATION && !window.canLandscape())
                return false;
        }
        return true;
    }

    public boolean canUnLockOrientation() {
        for (Window window : mWindows) {
            if ((window.canLandscape() && !window.canPortrait()) || (!window.canLandscape() && window.canPortrait()))
                return false;
        }
        return true;
    }


    private void lockScreenRotation(int orientation) {
        // No locking happens at all until the tutorial is over.
        if (!TutorialController.sharedController().isOver()) return;
        debug("lock orientation = " + orientation);
        switch (orientation) {
            case LANDSCAPE_ORIENTATION : {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            }
            case VERTICAL_ORIENTATION : {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            }
            // Any other value, such as an undefined configuration orientation, falls back to
            // sensor landscape.
            default : setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }
    public void lockOrientation() {
        lockScreenRotation(CCDirector.sharedDirector().getActivity().getResources().getConfiguration().orientation);
    }
    public void unLockOrientation() {
        // A running mini-game or an unfinished tutorial keeps sensor landscape instead of free
        // rotation.
        if (MiniGameScene.sMiniGameStart) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            return;
        }
        if (!TutorialController.sharedController().isOver()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            return;
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }
    public static int orientation()
    {
        return CCDirector.sharedDirector().winSizeRef().height > CCDirector.sharedDirector().winSizeRef().width ? VERTICAL_ORIENTATION : LANDSCAPE_ORIENTATION;
    }


    public void closeAllWindowByName(String name) {
        ArrayList<Window> windowForClose = new ArrayList<Window>();
        // Compares the fully qualified class name, not the simple name used in debug messages.
        for (Window window : mWindows) {
            if (window.getClass().getName().equals(name))
                windowForClose.add(window);
        }
        // Dialog-backed windows are dismissed so that their dismiss listener runs discard(); other
        // windows are discarded directly. The matches were copied first, so closing happens
        // outside the loop over mWindows.
        for (Window window : windowForClose) {
            if (window instanceof WindowDialog)
                ((WindowDialog) window).WDDismissDialog();
            else
            window.discard();
        }
    }

    public void showOrientationAlert() {
        // Uses the dialog hint when any window is open, otherwise the scene's hint.
        if (mWindows.size() > 0) {
            debug("Show Dialog Hint");
            RotateHintWindow.show();
        }
        else {
            debug("Show Cocos Hint");
            MainScene.instance().showRotateHint();
        }
    }

    public void saveString(Activity activity, String key, String value)
    {
        SharedPreferences preferences = activity.getSharedPreferences(PREFS_PATH, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public String loadString(Activity activity, String key)
    {
        SharedPreferences preferences = activity.getSharedPreferences(PREFS_PATH, Context.MODE_PRIVATE);
        return preferences.getString(key, null);
    }

    public boolean canRotate() {
        String rotateEnabled = loadString(CCDirector.sharedDirector().getActivity(), "canRotate");
        // Rotation counts as enabled unless the stored value is exactly "false", so a key that was
        // never saved means enabled.
        if(rotateEnabled == null || !rotateEnabled.equals("false"))
            return true;
        else
            return false;
    }
    public void setRotateEnabled(boolean  enabled) {
        if (enabled) {
            saveString(CCDirector.sharedDirector().getActivity(), "canRotate", "true");
            // Passes checkSave as false because the preference was just saved as enabled;
            // disabling only saves the value and leaves the current orientation request as it is.
            if (WindowsManager.getInstance().canUnLockOrientation())
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR, false);
        }
        else {
            saveString(CCDirector.sharedDirector().getActivity(), "canRotate", "false");
        }
    }

    public void setRequestedOrientation(int orientation) {
        setRequestedOrientation(orientation, true);
    }
    public void setRequestedOrientation(int orientation, boolean checkSave) {
        // Only free sensor rotation is subject to the saved preference; fixed landscape or
        // portrait requests are always applied.
        if(checkSave && (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR)) {
            if(!canRotate()) {
                return;
            }
        }
        CCDirector.sharedDirector().getActivity().setRequestedOrientation(orientation);
    }

    private void debug(String message) {
    }

}
