package com.garsanex.android.island.util;

import android.view.MotionEvent;

/**
 * Multi-touch calls of MotionEvent (API level 5), kept apart so callers check the level first.
 */
public class Util5
{
    /**
     * Callers must check the API level before calling, since these calls do not exist on older
     * levels.
     */
    public static int getPointerCount(MotionEvent event)
    {
        return event.getPointerCount();
    }

    /**
     * pointerIndex must lie between 0 and getPointerCount() - 1.
     */
    public static float getX(MotionEvent event, int pointerIndex)
    {
        return event.getX(pointerIndex);
    }

    public static float getY(MotionEvent event, int pointerIndex)
    {
        return event.getY(pointerIndex);
    }
}
