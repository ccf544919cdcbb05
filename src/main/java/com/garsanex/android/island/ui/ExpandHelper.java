package com.garsanex.android.island.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.reflect.Method;

public class ExpandHelper {
	/**
	 * Measures height for {@code viewChild} by invoking the view's own
	 * {@code onMeasure} method via reflection.
	 * 
	 * @param view
	 *            Object whose width is used as the width limit for measuring.
	 * @param viewChild
	 *            View which will be measured.
	 * @return Measured height, or -1 if measuring failed.
	 */
	private static int measureViewHeight(View view, View viewChild) {

		/*
		 * try and find #onMeasure(int, int)
		 */
		try {
			// getDeclaredMethod looks only at the child's own class, so a view whose onMeasure is
			// inherited makes this fail and return -1.
			Method met = viewChild.getClass().getDeclaredMethod("onMeasure", int.class, int.class);
			met.setAccessible(true);

			/*
			 * Create parameters
			 */
			int widthSpec = View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.AT_MOST);
			// UNSPECIFIED height lets the child report its full content height, limited only by
			// the parent's width.
			int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

			met.invoke(viewChild, widthSpec, heightSpec);
		} catch (Exception ex) {
			// metrics unknown
			return -1;
		}

		/*
		 * Gather what we got
		 */
		return viewChild.getMeasuredHeight();
	}

	/**
	 * Toggles the view between collapsedHeight and its measured full height. A failed or small
	 * measurement falls back to collapsedHeight, so toggling then has no visible effect.
	 */
	public static void expandOrCollapse(View view, View viewForMeasuringHeight, int collapsedHeight) {
		/*
		 * Nothing to do while the view is shorter than its collapsed height
		 */
		if (view.getHeight() < collapsedHeight) {
			return;
		}

		int targetHeight = measureViewHeight(view, viewForMeasuringHeight);

		/*
		 * Never expand to less than the collapsed height (also covers a failed
		 * measurement).
		 */
		if (targetHeight < collapsedHeight) {
			targetHeight = collapsedHeight;
		}

		/*
		 * Choose between expanded and collapsed height
		 */
		int newHeight;
		// A view at or below the collapsed height is treated as collapsed and expands; anything
		// taller collapses.
		if (view.getHeight() <= collapsedHeight) {
			newHeight = targetHeight;
		} else {
			newHeight = collapsedHeight;
		}

		view.getLayoutParams().height = newHeight;
		view.requestLayout();
	}

	/**
	 * Animates height of the view.
	 */
	static class ExpandAnimation extends Animation {
		/**
		 * View to be animated.
		 */
		private final View _view;
		/**
		 * Animation start state.
		 */
		private final int _startHeight;
		/**
		 * Animation end-state.
		 */
		private final int _finishHeight;

		public ExpandAnimation(View view, int fromHeight, int toHeight) {
			_view = view;
			_startHeight = fromHeight;
			_finishHeight = toHeight;

			final long duration = 220;
			setDuration(duration);
		}

		@Override
		protected void applyTransformation(float normalizedTime, Transformation transformation) {
			final int heightDifference = _finishHeight - _startHeight;
			// Linear interpolation: going from 100 to 300 at time 0.5 gives 200 pixels.
			final int newHeight = (int) (heightDifference * normalizedTime + _startHeight);

			_view.getLayoutParams().height = newHeight;

			_view.requestLayout();
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
		}

		@Override
		public boolean willChangeBounds() {
			// The animation changes the view's height, so it reports that it changes bounds.
			return true;
		}
	}
}
