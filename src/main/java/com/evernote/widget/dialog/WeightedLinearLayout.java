package com.evernote.widget.dialog;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.evernote.widget.WidgetAttrIds;

/**
 * Customized linear layout that can use weighted values to be restricted in size to percentages of the window size
 * rather than fixed values
 *
 */
public class WeightedLinearLayout extends LinearLayout {
	/**
	 * Weights are fractions of the display size. A value of 0 means no limit.
	 */
	private float portraitMinWidth = 0f;
	private float landscapeMinWidth = 0f;
	private float portraitMaxWidth = 0f;
	private float landscapeMaxWidth = 0f;
	private float portraitMinHeight = 0f;
	private float landscapeMinHeight = 0f;
	private float portraitMaxHeight = 0f;
	private float landscapeMaxHeight = 0f;

	private TouchInterceptor touchInterceptor = null;

	public WeightedLinearLayout(Context context) {
		super(context);
	}

	public WeightedLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a;

		// The indexes must match the order of WidgetAttrIds.weightedLinearLayoutAttrs: 0-3 are
		// landscape min, landscape max, portrait min and portrait max width, and 4-7 the same for
		// height. A missing attribute reads as 0.
		a = context.obtainStyledAttributes(attrs, WidgetAttrIds.weightedLinearLayoutAttrs);
		landscapeMinWidth = a.getFloat(0, 0);
		portraitMinWidth = a.getFloat(2, 0);
		landscapeMaxWidth = a.getFloat(1, 0);
		portraitMaxWidth = a.getFloat(3, 0);
		landscapeMinHeight = a.getFloat(4, 0);
		portraitMinHeight = a.getFloat(6, 0);
		landscapeMaxHeight = a.getFloat(5, 0);
		portraitMaxHeight = a.getFloat(7, 0);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		boolean remeasure = false;

		// get the window size so we can determine if we are in landscape or portrait mode
		DisplayMetrics metrics = this.getContext().getResources().getDisplayMetrics();
		int windowWidth = metrics.widthPixels;
		int windowHeight = metrics.heightPixels;
		// A square display counts as landscape.
		boolean isPortrait = windowWidth < windowHeight;

		// get the maximum sizes for the measurements
		int wMode = MeasureSpec.getMode(widthMeasureSpec);
		int hMode = MeasureSpec.getMode(heightMeasureSpec);

		// only limit sizes if the size could be any value between 0 and the designated max
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int measuredWidth = getMeasuredWidth();
		int measuredHeight = getMeasuredHeight();

		int widthSizeMeasureSpec;
		int heightSizeMeasureSpec;
		float minWeight;
		float maxWeight;

		// compute the measureSpec for width
		widthSizeMeasureSpec = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY);

		// process AT_MOST properly
		minWeight = isPortrait ? portraitMinWidth : landscapeMinWidth;
		maxWeight = isPortrait ? portraitMaxWidth : landscapeMaxWidth;
		// Only AT_MOST, such as wrap_content, is clamped. EXACTLY and UNSPECIFIED keep the first
		// measurement.
		if (wMode == MeasureSpec.AT_MOST) {

			// while we think we might need to remeasure the width element, we might not if doing wrap_content and the
			// weighted size is less than the actual measurement
			int minSize = (int) (windowWidth * minWeight);
			int maxSize = (int) (windowWidth * maxWeight);

			// The minimum is checked first, so if it is below the measured size the maximum is
			// never applied.
			if (minWeight > 0 && measuredWidth < minSize) {

				// Use the computed minimum size
				widthSizeMeasureSpec = MeasureSpec.makeMeasureSpec(minSize, MeasureSpec.EXACTLY);
				remeasure = true;

			} else if (maxWeight > 0 && measuredWidth > maxSize) {

				// Use the computed maximum size
				widthSizeMeasureSpec = MeasureSpec.makeMeasureSpec(maxSize, MeasureSpec.EXACTLY);
				remeasure = true;
			}
		}

		// compute the measureSpec for height
		heightSizeMeasureSpec = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY);

		// process AT_MOST properly; minWeight and maxWeight now hold the height weights
		minWeight = isPortrait ? portraitMinHeight : landscapeMinHeight;
		maxWeight = isPortrait ? portraitMaxHeight : landscapeMaxHeight;
		if (hMode == MeasureSpec.AT_MOST) {

			// while we think we might need to remeasure the height element, we might not if doing wrap_content and
			// the weighted size is less than the actual measurement
			int minSize = (int) (windowHeight * minWeight);
			int maxSize = (int) (windowHeight * maxWeight);

			if (minWeight > 0 && measuredHeight < minSize) {

				// Use the computed minimum size
				heightSizeMeasureSpec = MeasureSpec.makeMeasureSpec(minSize, MeasureSpec.EXACTLY);
				remeasure = true;

			} else if (maxWeight > 0 && measuredHeight > maxSize) {

				// Use the computed maximum size
				heightSizeMeasureSpec = MeasureSpec.makeMeasureSpec(maxSize, MeasureSpec.EXACTLY);
				remeasure = true;
			}
		}

		// perform a new measurement if we changed measureSpec
		if (remeasure) {
			// The second pass runs only when a limit applied, and both dimensions are passed as
			// EXACTLY.
			super.onMeasure(widthSizeMeasureSpec, heightSizeMeasureSpec);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean handled = false;
		if (touchInterceptor != null) {
			// The event itself is not examined. The interceptor decides the same way for every
			// event.
			handled = touchInterceptor.shouldIntercept();
		}
		return handled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = false;
		if (touchInterceptor != null) {
			handled = touchInterceptor.shouldIntercept();
		} else {
			handled = super.onTouchEvent(ev);
		}
		return handled;
	}

	public void setTouchInterceptor(TouchInterceptor ti) {
		this.touchInterceptor = ti;
	}
}
