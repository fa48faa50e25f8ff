package com.quasarix.mm.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * Screen, window and view sizes in pixels.
 */
public class ViewUtil {
	/** Width of the design the app's lengths were taken from. */
	private static final int DESIGN_WIDTH = 720;

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static int getWindowWidth(Context context) {
		return getScreenWidth(context);
	}

	/** The screen height less the status bar. */
	public static int getWindowHeight(Context context) {
		return getScreenHeight(context) - getStatusHeight(context);
	}

	public static int getStatusHeight(Context context) {
		// The status bar height is a framework dimen looked up by name. It is 0 where the platform
		// has none.
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	public static int getViewWidth(Context context, View view) {
		measure(view);
		return view.getMeasuredWidth();
	}

	public static int getViewHeight(Context context, View view) {
		measure(view);
		return view.getMeasuredHeight();
	}

	private static void measure(View view) {
		// UNSPECIFIED lets the view take the size it wants, so this works before layout. A view
		// that matches its parent gives its natural size instead.
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(spec, spec);
	}

	/** A length of the 720px-wide design scaled to this screen's width. */
	public static int getRealLength(Activity activity, int designLength) {
		// Multiplying first keeps precision in integer math; for example, 100 on a 1080px-wide
		// screen gives 100 * 1080 / 720 = 150.
		return designLength * getScreenWidth(activity) / DESIGN_WIDTH;
	}
}
