package com.elravo.fzmobile.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Lets touches on almost transparent parts of the page pass to the views below it.
 */
public class TransparentWebView extends JSWebView {
	private final static int RENDER_SIZE = 10;
	private Bitmap mRenderBitmap;
	private Canvas mRenderCanvas;

	public TransparentWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.innerCreate(context);
	}
	
	public TransparentWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.innerCreate(context);
	}

	public TransparentWebView(Context context) {
		super(context);
		this.innerCreate(context);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Short-circuit: on a transparent spot super is never called and false lets the event fall
		// through.
		return this.hitTest(event.getX(), event.getY())&& super.onTouchEvent(event);
	}
	
	/**
	 * Re-renders the whole view on every touch, but only into the 10x10 bitmap.
	 */
	private boolean hitTest(float x, float y) {

		mRenderBitmap.eraseColor(Color.TRANSPARENT);
		mRenderCanvas.save();
		// To read the pixels around point X,Y the view is re-rendered
		// into the small bitmap, offset so that X,Y lands in its center
		mRenderCanvas.translate(RENDER_SIZE / 2 - x, RENDER_SIZE / 2 - y);
		super.draw(mRenderCanvas);
		mRenderCanvas.restore();

		// If the area around the point is transparent (with some transparency threshold)
		// then negotiate the touch event
		return !this.isTransparent();
	}

	/**
	 * Build cached bitmap and canvas for rendering the view.
	 */
	private void innerCreate(Context context) {
		// Allocated once and reused for every hit test.
		mRenderBitmap = Bitmap.createBitmap(RENDER_SIZE, RENDER_SIZE,
				Bitmap.Config.ARGB_8888);
		mRenderCanvas = new Canvas(mRenderBitmap);
	}
	
	/*
	 * Return 'true' if the average alpha of the cached bitmap is below the threshold
	 */
	private boolean isTransparent() {
		int sum = 0;
		for (int i = 0; i < RENDER_SIZE; ++i) {
			for (int j = 0; j < RENDER_SIZE; ++j) {
				sum += Color.alpha(mRenderBitmap.getPixel(i, j));
			}
		}
		// Integer average over 100 pixels against about 14.8, so average alpha values from 0 to 14
		// count as transparent.
		return (sum / (RENDER_SIZE * RENDER_SIZE)) < 0.058*255;
	}

}
