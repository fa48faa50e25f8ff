/*
 * Shows a title-less dialog holding one image and one line of text, and can hide itself after a
 * fixed delay. The constructor inflates view_tipdialog and keeps both views, the setters fill
 * them, and show() posts a hide on a Handler when auto-hide is set. Each show() first cancels any
 * pending hide, so a repeated show restarts the 1500 ms countdown.
 */
package com.quasarix.mm.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasarix.mm.R;

/**
 * A small tip: a picture and a line of text. With auto-hide on, show() hides it again after
 * AUTO_HIDE_DELAY ms.
 */
public class TipDialog extends Dialog {
	private static final int AUTO_HIDE_DELAY = 1500;

	private ImageView mPic;
	private TextView mTxt;
	private boolean isAutoHide = false;
	/**
	 * Created with no looper argument, so it binds to the looper of the thread that constructs the
	 * dialog, and the hide runs there.
	 */
	private Handler mHandler = new Handler();
	private Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			// Dialog.hide() only hides the window and does not dismiss it, so a later show()
			// reuses this dialog.
			hide();
		}
	};

	public TipDialog(Activity activity) {
		super(activity, R.style.SelectTipDialogStyle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_tipdialog);
		mPic = (ImageView) findViewById(R.id.tipdialog_pic);
		mTxt = (TextView) findViewById(R.id.tipdialog_txt);
	}

	public void setPicURL(int resId) {
		mPic.setImageResource(resId);
	}

	public void setTxtSource(int resId) {
		mTxt.setText(resId);
	}

	public TextView getTxt() {
		return mTxt;
	}

	public void setAutoHide(boolean autoHide) {
		isAutoHide = autoHide;
	}

	@Override
	public void show() {
		super.show();
		// Cancelling first means a second show() within 1500 ms restarts the delay. With auto-hide
		// now off, it also drops a hide still pending from an earlier show.
		mHandler.removeCallbacks(mHideRunnable);
		if (isAutoHide) {
			mHandler.postDelayed(mHideRunnable, AUTO_HIDE_DELAY);
		}
	}

	/**
	 * The flag is set before show(), because show() reads isAutoHide at the time of the call.
	 */
	public void show(int picResId, String txt, boolean autoHide) {
		setPicURL(picResId);
		mTxt.setText(txt);
		setAutoHide(autoHide);
		show();
	}
}
