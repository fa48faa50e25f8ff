package com.quasarix.mm.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager for PhotoView pages: PhotoView's zoom gestures can make the pager's touch handling
 * throw IllegalArgumentException (pointer index out of range), which is swallowed here.
 */
public class PhotoViewPager extends ViewPager {
	public PhotoViewPager(Context context) {
		super(context);
	}

	public PhotoViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		}
		catch (IllegalArgumentException e) {
			Helper.log(e);
			// Returning false leaves the gesture with the page's PhotoView, and the pager skips
			// only this event.
			return false;
		}
	}
}
