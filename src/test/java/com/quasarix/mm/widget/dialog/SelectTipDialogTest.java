package com.quasarix.mm.widget.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quasarix.mm.R;
import com.quasarix.mm.utils.ViewUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The popup opens below an anchor near the top of the screen and above one near the bottom. */
@RunWith(RobolectricTestRunner.class)
public class SelectTipDialogTest
{
	private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void opensBelowNearTheTopAndAboveNearTheBottom()
	{
		FrameLayout frame = new FrameLayout(mActivity);
		View top = anchor(frame, Gravity.TOP | Gravity.LEFT);
		View bottom = anchor(frame, Gravity.BOTTOM | Gravity.RIGHT);
		mActivity.setContentView(frame);
		// Runs the pending layout so that the anchors have screen positions.
		shadowOf(Looper.getMainLooper()).idle();
		// the dialog's content starts below the status bar
		int status = ViewUtil.getStatusHeight(mActivity);

		View wrap = open(top, true);
		// Near the top, the box starts where the anchor ends.
		assertEquals(screenY(top) + top.getHeight(), screenY(wrap) + status);

		wrap = open(bottom, false);
		// Near the bottom, the box ends where the anchor starts.
		assertEquals(screenY(bottom), screenY(wrap) + wrap.getHeight() + status);
	}

	/** Shows a one-item popup for anchor, checks which arrow shows and the centring; returns the box. */
	private View open(View anchor, boolean below)
	{
		SelectTipDialog tip = new SelectTipDialog(mActivity);
		TextView item = new TextView(mActivity);
		item.setText("Item");
		tip.addItem(item);
		tip.setLayout(anchor);
		tip.show();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// isShown also needs every ancestor to be visible, so only the arrow in use passes.
		assertEquals(below, dialog.findViewById(R.id.tipdialog_arrow_up).isShown());
		assertEquals(!below, dialog.findViewById(R.id.tipdialog_arrow).isShown());
		View wrap = dialog.findViewById(R.id.tipdialog_wrap);
		float density = mActivity.getResources().getDisplayMetrics().density;
		// The two centres may differ by up to 5 dp plus one pixel.
		assertEquals(centreX(anchor), centreX(wrap), 5 * density + 1);
		return wrap;
	}

	private static View anchor(FrameLayout frame, int gravity)
	{
		View v = new View(frame.getContext());
		// the dialog measures the anchor unbounded, which gives a plain view its minimum size
		v.setMinimumWidth(100);
		v.setMinimumHeight(40);
		frame.addView(v, new FrameLayout.LayoutParams(100, 40, gravity));
		return v;
	}

	private static int screenY(View v)
	{
		int[] p = new int[2];
		v.getLocationOnScreen(p);
		return p[1];
	}

	private static float centreX(View v)
	{
		int[] p = new int[2];
		v.getLocationOnScreen(p);
		return p[0] + v.getWidth() / 2f;
	}
}
