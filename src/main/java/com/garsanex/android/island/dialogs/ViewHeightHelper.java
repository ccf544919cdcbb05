/*
 * Sets a parent view's layout height from a reflective measurement of its child, but only once the
 * parent is already at least maxHeight tall.
 */
package com.garsanex.android.island.dialogs;

import android.view.View;

import java.lang.reflect.Method;

public class ViewHeightHelper {
    /**
     * Returns -1 when reflection fails, for example when the child's own class does not declare
     * onMeasure, because getDeclaredMethod ignores inherited methods.
     */
    private static int measureHeight(View parent, View child) {
        int height = -1;
        try {
            // onMeasure is protected, so it is called through reflection
            Method method = child.getClass().getDeclaredMethod("onMeasure", int.class, int.class);
            method.setAccessible(true);
            method.invoke(child, View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, 0));
            height = child.getMeasuredHeight();
        } catch (Exception e) {
        }
        return height;
    }

    public static void fitHeight(View parent, View child, int maxHeight) {
        if (parent.getHeight() < maxHeight) {
            return;
        }
        int height = measureHeight(parent, child);
        // Past the early return, the result is maxHeight unless the parent is exactly maxHeight
        // tall and the measurement reached it.
        if (height < maxHeight) {
            height = maxHeight;
        }
        if (parent.getHeight() > maxHeight) {
            height = maxHeight;
        }
        parent.getLayoutParams().height = height;
        parent.requestLayout();
    }
}
