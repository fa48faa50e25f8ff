/*
 * Popup that shows caller-supplied item views in a row and places that row just above an anchor
 * view, or just below it when there is too little space above, centred horizontally on the anchor.
 * The root layout is sized to the whole window and hides the dialog when its backdrop is tapped.
 * Items should be added before setLayout, since it measures the wrapper to compute the position,
 * and setLayout should be called before show.
 */
package com.quasarix.mm.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quasarix.mm.R;
import com.quasarix.mm.utils.Helper;
import com.quasarix.mm.utils.ViewUtil;

public class SelectTipDialog {

	private Activity context;

	private Dialog dialog;

	private View mView;
	private LinearLayout mParent;
	private LinearLayout mWrap;
	private LinearLayout mBox;
	private ImageView mArrow;
	private ImageView mArrowUp;
	private boolean isAdded = false;
	private double density;

	public SelectTipDialog(Activity context) {
		this.context = context;
		mView = LayoutInflater.from(context).inflate(
				R.layout.view_selecttipdialog, null);

		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		density = dm.density;

		mParent = (LinearLayout) mView.findViewById(R.id.tipdialog_parent);
		mParent.setLayoutParams(new LinearLayout.LayoutParams(ViewUtil
				.getWindowWidth(context), ViewUtil.getWindowHeight(context)));
		mParent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.hide();
			}
		});
		mWrap = (LinearLayout) mView.findViewById(R.id.tipdialog_wrap);
		mBox = (LinearLayout) mView.findViewById(R.id.tipdialog_box);
		mArrow = (ImageView) mView.findViewById(R.id.tipdialog_arrow);
		mArrowUp = (ImageView) mView.findViewById(R.id.tipdialog_arrow_up);

		dialog = new Dialog(context, R.style.SelectTipDialogStyle);
		dialog.setContentView(mView);
	}

	/**
	 * A 1-pixel-wide, full-height separator view goes before every item except the first, tracked
	 * by isAdded.
	 */
	public void addItem(View v) {
		if (isAdded) {
			View line = new View(context);
			line.setLayoutParams(new ViewGroup.LayoutParams(1,
					ViewGroup.LayoutParams.MATCH_PARENT));
			mBox.addView(line);
		}
		mBox.addView(v);
		isAdded = true;
	}

	public void setLayout(View v) {
		// 状态栏高度
		int statusHeight = ViewUtil.getStatusHeight(context);
		// Minimum free height, in pixels, needed above the tip itself for the tip to open upward.
		int barHeight = 72;
		// 获取接触点坐标
		int[] position = new int[2];
		v.getLocationOnScreen(position);
		int itemTop = position[1] - statusHeight;
		int itemLeft = position[0];

		// tip视图高度
		int tipH = ViewUtil.getViewHeight(context, mWrap);
		int tipW = (int) (ViewUtil.getViewWidth(context, mWrap) + 10 * density);
		// 触点视图高度
		int itemH = ViewUtil.getViewHeight(context, v) + v.getPaddingTop()
				+ v.getPaddingBottom();
		int itemW = ViewUtil.getViewWidth(context, v) + v.getPaddingLeft()
				+ v.getPaddingRight();
		Helper.log(itemW);

		// 默认显示位置
		int mTop, mLeft;
		// Example: a status bar of 50 and an anchor at screen y 300 give itemTop 250; with tipH
		// 100, 250 >= 172, so the tip opens upward at mTop 150. Horizontally, itemLeft 40, itemW
		// 200 and tipW 120 give mLeft 40 + 100 - 60 = 80.
		if (itemTop >= barHeight + tipH) { // 默认为向上弹出
			mTop = itemTop - tipH;
		} else { // 向下弹出
			mArrowUp.setVisibility(View.VISIBLE);
			mArrow.setVisibility(View.GONE);
			mTop = itemTop + itemH;
		}
		// 水平居中于触点视图
		mLeft = itemLeft + itemW / 2 - tipW / 2;
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(mLeft, mTop, 0, 0);
		mWrap.setLayoutParams(layoutParams);
	}

	public void hide() {
		dialog.cancel();
	}

	public void show() {
		dialog.show();
	}

}
