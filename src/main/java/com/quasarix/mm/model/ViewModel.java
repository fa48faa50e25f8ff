/*
 * Switches a screen between its content area and a loading area that holds one of four status
 * views: loading, no network, empty or failure. When data is already on screen, it shows a
 * TipDialog over the content instead. The hasData flag, false until a caller sets it, picks
 * between the full-area view and the dialog. mCurrentView remembers the last status view shown, so
 * the next switch hides it and only one stays visible. The constructor needs an Activity context
 * and a root view whose layout contains all six ids.
 */
package com.quasarix.mm.model;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.quasarix.mm.R;
import com.quasarix.mm.widget.dialog.TipDialog;

public class ViewModel
{
	private Context mContext;
	/** 根元素View */
	protected View mRootView;
	
	protected TipDialog mTipDialog;
	
	/**
	 * The status view last made visible, or null before any was shown; showPageLoading hides it.
	 */
	protected View mCurrentView;
	
	protected View mPageContent;
	protected View mPageLoading;
	protected View mViewFailure;
	protected View mViewEmpty;
	protected View mViewLoading;
	protected View mViewWifi;
	protected boolean hasData = false;
	
	public ViewModel(Context context, View rootView)
	{
		this.mContext = context;
		this.mRootView = rootView;
		
		// The cast throws ClassCastException unless the context is an Activity.
		mTipDialog = new TipDialog((Activity) mContext);
		
		
		// findViewById returns null for an id missing from the layout, and the later setVisibility
		// calls on that view would then throw.
		mPageContent = mRootView.findViewById(R.id.page_content);
		mPageLoading = mRootView.findViewById(R.id.page_loading);
		mViewFailure = mRootView.findViewById(R.id.view_failure);
		mViewEmpty = mRootView.findViewById(R.id.view_empty);
		mViewLoading = mRootView.findViewById(R.id.view_Loading);
		mViewWifi = mRootView.findViewById(R.id.view_wifi);
	}
	
	/**
	 * Empty here; a subclass can override it.
	 */
	public void iniPage()
	{
	}
	
	/***
	 * 隐藏内容，显示加载区域
	 */
	public void showPageLoading()
	{
		mPageContent.setVisibility(View.GONE);
		mPageLoading.setVisibility(View.VISIBLE);
        
        // Hiding the previous status view keeps a stale one from staying visible beneath the new
        // one.
        if(mCurrentView != null)
        {
        	mCurrentView.setVisibility(View.GONE);
        }
        
	}
	
	public void showPageContent()
	{
		// 显示内容
		mPageLoading.setVisibility(View.GONE);
		// Only the container is hidden, and the status view inside keeps its visibility until the
		// next showPageLoading.
		mPageContent.setVisibility(View.VISIBLE);
	}
	
	public void showLoading()
	{
		// Before data exists, the whole area shows a status view; afterwards a dialog appears so
		// the content stays visible.
		if(!hasData)
        {
        	showViewLoading();
        }else
        {
        	showTipLoading();
        }
	}
	
	public void showWifi()
	{
		if(!hasData)
        {
        	showViewWifi();
        }else
        {
        	showTipWifi();
        }
	}
	
	public void showEmpty()
	{
		if(!hasData)
        {
        	showViewEmpty();
        }else
        {
        	showTipEmpty();
        }
	}
	
	public void showFailure()
	{
		if(!hasData)
        {
        	showViewFailure();
        }else
        {
        	showTipFailure();
        }
	}
	
	public void showViewLoading()
	{
		// showPageLoading must run first: it hides mCurrentView, so calling it after setting the
		// same view visible would hide it again.
		showPageLoading();
		mViewLoading.setVisibility(View.VISIBLE);
		
		mCurrentView = mViewLoading;
	}
	
	public void showViewWifi()
	{
		showPageLoading();
		mViewWifi.setVisibility(View.VISIBLE);
		
		mCurrentView = mViewWifi;
	}
	
	public void showViewEmpty()
	{
		showPageLoading();
		mViewEmpty.setVisibility(View.VISIBLE);
		
		mCurrentView = mViewEmpty;
	}
	
	public void showViewFailure()
	{
		showPageLoading();
		mViewFailure.setVisibility(View.VISIBLE);
		
		mCurrentView = mViewFailure;
	}
	
	public void showTipLoading()
	{
		// Unlike the other tips, the loading tip does not auto-hide and stays until the dialog is
		// dismissed elsewhere.
		showTip(R.drawable.tipdialog_alert, R.string.tip_loading, false);
	}
	
	public void showTipWifi()
	{
		showTip(R.drawable.tipdialog_alert, R.string.tip_load_wifi_failure, true);
	}
	
	public void showTipEmpty()
	{
		showTip(R.drawable.tipdialog_alert, R.string.tip_load_data_no, true);
	}
	
	public void showTipFailure()
	{
		showTip(R.drawable.tipdialog_alert, R.string.tip_load_data_failure, true);
	}
	
	public void showTipNomore()
	{
		// Only a dialog form exists for "no more" and it ignores hasData.
		showTip(R.drawable.tipdialog_alert, R.string.tip_load_data_nomore, true);
	}

	
	/**
	 * The String overload takes literal text, while the int overload below takes a string resource
	 * id.
	 */
	public void showTip(int picUrl, String txt,boolean autoHide)
	{
		mTipDialog.setAutoHide(autoHide);
		mTipDialog.setPicURL(picUrl);
		mTipDialog.getTxt().setText(txt);
		mTipDialog.show();
	}
	public void showTip(int picUrl, int txt,boolean autoHide)
	{
		mTipDialog.setAutoHide(autoHide);
		mTipDialog.setPicURL(picUrl);
		mTipDialog.getTxt().setText(txt);
		mTipDialog.show();
	}
	
	
	public boolean isHasData() {
		return hasData;
	}

	public void setHasData(boolean hasData) {
		this.hasData = hasData;
	}
}
