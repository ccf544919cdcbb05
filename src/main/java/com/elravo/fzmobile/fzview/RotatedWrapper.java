/*
 * Wraps a JSWebView in a View that shows it rotated 90 degrees whenever the space given is taller
 * than wide, and passes drawing, input, focus and configuration events on to it. onMeasure derives
 * deltaY and swaps the measure specs for the delegate, and onLayout shifts it down by deltaY.
 * onSizeChanged then applies the rotation either through view rotation and translation on API 11
 * and above, or through forward and reverse matrices that onDraw and dispatchTouchEvent use.
 * Visibility flows both ways: setVisibility goes to the delegate, and the delegate reports back
 * through the state listener.
 */
package com.elravo.fzmobile.fzview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewDebug;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.WebViewStateListener;

public class RotatedWrapper extends View implements WebViewStateListener {

    /**
     * Not added as a child view; this wrapper measures, lays out and draws it itself.
     */
    private JSWebView mDelegateView;
    /**
     * Set only below API 11 when rotated; forward maps the delegate's drawing, and reverse is its
     * inverse for mapping touches back.
     */
    private Matrix mForward = null;
    private Matrix mReverse = null;
    /**
     * Height minus width of the measured space, floored at 0; for example 1080 by 1920 gives 840,
     * and any landscape space gives 0.
     */
    private int deltaY = 0;



    public RotatedWrapper(Context context) {
        super(context);
        mDelegateView = new JSWebView(context);
        init();
    }

    public RotatedWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDelegateView = new JSWebView(context);
        init();
    }

    public RotatedWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDelegateView = new JSWebView(context);
        init();
    }

    public RotatedWrapper(Context context, JSWebView mDelegateView) {
        super(context);
        this.mDelegateView = mDelegateView;
        // Copies the delegate's visibility onto this view first, so the push back in init leaves
        // the delegate unchanged.
        super.setVisibility(mDelegateView.getVisibility());
        init();
    }

    public JSWebView getDelegate() {
        return mDelegateView;
    }

    private void init() {
        // Registration routes the delegate's visibility and invalidate calls here; being focusable
        // and clickable lets this view receive the key and touch events it forwards.
        mDelegateView.setStateListener(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);
        mDelegateView.setVisibility(getVisibility());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The delegate's top edge is offset by deltaY, which the rotation in onSizeChanged relies
        // on.
        mDelegateView.layout(left, top + deltaY, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        deltaY = Math.max(0, height - width);
        if (deltaY > 0) {
            // When taller than wide, this view measures as a square of the height and the delegate
            // gets swapped specs, so it lays out wide and short before being turned upright.
            super.onMeasure(heightMeasureSpec, heightMeasureSpec);
            mDelegateView.measure(heightMeasureSpec, widthMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            mDelegateView.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Cleared on every size change, so a new size that needs no rotation drops the old
        // matrices.
        mForward = null;
        mReverse = null;
        if(Build.VERSION.SDK_INT >= 11) {
            // With deltaY 0 both rotation and translation are reset to 0, undoing an earlier
            // portrait setting.
            setRotation(deltaY <= 0 ? 0 : 90);
            setTranslationX(-deltaY);
        } else {
            // older platforms: rotate by drawing through a matrix
            if (deltaY > 0){
                mForward = new Matrix();
                mReverse = new Matrix();
                // Integer division on the size differences; the translation is applied before the
                // 90 degree turn about the view's centre.
                mForward.postTranslate((getHeight() - getWidth()) / 2, (getWidth() - getHeight()) / 2 + deltaY);
                mForward.postRotate(90, getWidth() / 2, getHeight() / 2);
                mForward.invert(mReverse);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mForward != null){
                // setMatrix replaces the canvas matrix instead of concatenating; save and restore
                // put the previous one back after drawing.
                canvas.save();
                canvas.setMatrix(mForward);
                mDelegateView.draw(canvas );
                canvas.restore();
        } else {
            mDelegateView.draw(canvas);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Does not call super; this view's own visibility changes only when the delegate reports
        // back through onJSWebViewVisibilityChanged.
        mDelegateView.setVisibility(visibility);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mReverse != null){
            // Raw screen coordinates are mapped through the inverse matrix and written into the
            // event before it goes to the delegate.
            float[] mappedPoints = new float[] {ev.getRawX(), ev.getRawY()};
            mReverse.mapPoints(mappedPoints);
            ev.setLocation(mappedPoints[0], mappedPoints[1]);
        }
        return mDelegateView.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return mDelegateView.dispatchKeyEvent(event);
    }

    @Override
    public void dispatchConfigurationChanged(Configuration newConfig) {
        super.dispatchConfigurationChanged(newConfig);
        mDelegateView.dispatchConfigurationChanged(newConfig);
    }

    @Override
    public void dispatchDisplayHint(int hint) {
        super.dispatchDisplayHint(hint);
        mDelegateView.dispatchDisplayHint(hint);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // The super call's result is discarded; only the delegate's answer decides whether the
        // event was handled, as in the shortcut and focus request overrides below.
        super.dispatchKeyEventPreIme(event);
        return mDelegateView.dispatchKeyEventPreIme(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        super.dispatchKeyShortcutEvent(event);
        return mDelegateView.dispatchKeyShortcutEvent(event);
    }

    @Override
    public void dispatchWindowFocusChanged(boolean hasFocus) {
        super.dispatchWindowFocusChanged(hasFocus);
        mDelegateView.dispatchWindowFocusChanged(hasFocus);
    }

    @ViewDebug.ExportedProperty(category = "focus")
    public boolean hasFocus() {
            // Falls back to this view's own state while mDelegateView is still null, as it is if a
            // View constructor calls this before the field is assigned.
            return mDelegateView == null ? super.hasFocus() : mDelegateView.hasFocus();
    }

    @Override
    public boolean hasFocusable() {
        return mDelegateView.hasFocusable();
    }

    @ViewDebug.ExportedProperty(category = "focus")
    public boolean isFocused() {
        return mDelegateView == null ? super.isFocused() : mDelegateView.isFocused();
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        super.requestFocus(direction, previouslyFocusedRect);
        return mDelegateView.requestFocus(direction, previouslyFocusedRect);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return mDelegateView.onCheckIsTextEditor();
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Text input from the keyboard is connected to the delegate, so typing reaches the web
        // view.
        return mDelegateView.onCreateInputConnection(outAttrs);
    }

    @Override
    public boolean checkInputConnectionProxy(View view) {
        // Returning true lets the input method manager accept calls made by another view on this
        // view's behalf, such as the delegate, which is not attached itself.
        return true;
    }

    @Override
    public void onJSWebViewVisibilityChanged(int visibility) {
        // Uses super.setVisibility because this class's own setVisibility forwards to the delegate
        // and would loop back here.
        super.setVisibility(visibility);
    }

    @Override
    public void onJSWebViewInvalidate() {
        // Relays the delegate's invalidation so this view redraws it in onDraw.
        invalidate();
    }

    @Override
    public void onJSWebViewInvalidate(int left, int top, int right, int bottom) {
        invalidate(left, top, right, bottom);
    }

    @Override
    public void onJSWebViewInvalidate(Rect dirty) {
        invalidate(dirty);
    }
}
