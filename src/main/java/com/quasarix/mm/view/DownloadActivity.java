/*
 * Lists the photos that have a stored local file and lets the user select and delete them.
 * DownloadLoaderModel fills the shared mLists from the database and removes entries from it,
 * DownloadViewModel pushes that list into the XListView and manages the edit bar, and mHandler
 * serialises the UI updates. Checkbox changes, "check all" and entering edit mode all post
 * CHECK_CHANGE, which recounts the selection and enables or disables the delete button through the
 * button's tag. A delete clears the selection state, leaves edit mode and reloads the page 800 ms
 * later.
 */
package com.quasarix.mm.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.quasarix.mm.BaseActivity;
import com.quasarix.mm.R;
import com.quasarix.mm.adapter.ListDownloadAdapter;
import com.quasarix.mm.model.Photo;
import com.quasarix.mm.model.ViewModel;
import com.quasarix.mm.utils.Helper;
import com.quasarix.mm.widget.XListView;
import com.quasarix.mm.widget.XListView.IXListViewListener;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadActivity extends BaseActivity implements XListView.IXListViewListener {

	@ViewInject(R.id.list_bar_edit) private RelativeLayout mBarEdit;
	@ViewInject(R.id.list_btn_delete_wrap) private LinearLayout mBtnDeleteWrap;
	@ViewInject(R.id.list_btn_delete) private TextView mBtnDelete;
	@ViewInject(R.id.list_btn_checkall) private Button mBtnCheckall;
	@ViewInject(R.id.list_btn_checkcount) private TextView mBtnCheckCount;
	@ViewInject(R.id.title_edit) private Button mBtnEdit;
	@ViewInject(R.id.title_title) private TextView mTitleTxt;
	/**
	 * Refreshing from this list calls onRefresh, because iniPage registers mListViewListener (this
	 * activity) as its listener.
	 */
	@ViewInject(R.id.listView) private XListView mListView;
	/**
	 * Bound to the same view id as mBtnEdit, so both fields refer to one title button.
	 */
	@ViewInject(R.id.title_edit) private Button mTitleEdit;
	
	private View mView;
	private IXListViewListener mListViewListener;
	private ListDownloadAdapter mAdapter;
	private Context mContext;
	/**
	 * Shared by the adapter, the loader and the view model; it is cleared and refilled in place
	 * rather than replaced.
	 */
	private List<Photo> mLists = new ArrayList<Photo>();
	private DownloadViewModel mViewModel;
	private DownloadLoaderModel mLoaderModel;
	
	public static final boolean CHECK_ALL = true;
	/**
	 * Stored as the delete button's tag; the click handler compares the tag against this value.
	 */
	public static final boolean TAG_CAN_CLICK = true;
	private static final int ON_CREATE_VIEW = 9;
	public static final int CHECK_CHANGE = 10;
	public static final int REQUEST_ISDATACHANGE = 13;
	private boolean isEditMode = false;
	
	/**
	 * Runs on the main thread and receives messages both queued immediately and delayed.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case ON_CREATE_VIEW:
				mViewModel.iniPage();
				Helper.log(" DownloadAcitity ON_CREATE_VIEW");
				break;
			case CHECK_CHANGE:
				// Counts the checked photos. With 5 photos and 2 checked, the count badge shows
				// "2", the button reads "check all" and delete is enabled.
				int checkcount = 0;
				for(int i=0;i<mLists.size();i++){
					Photo photo = mLists.get(i);
					if(photo.isChecked()){
						checkcount ++;
					}
				}
				// An empty list gives 0 == 0, so the button reads "uncheck all" while delete stays
				// disabled.
				if(checkcount == mLists.size()){
					mBtnCheckall.setText(R.string.uncheckall);
				}else{
					mBtnCheckall.setText(R.string.checkall);
				}
				if(checkcount >= 1){
					mBtnCheckCount.setText(String.valueOf(checkcount));
					mBtnCheckCount.setVisibility(View.VISIBLE);
					mViewModel.toggleBtnDelete(TAG_CAN_CLICK);
				}else{
					mBtnCheckCount.setVisibility(View.GONE);
					mViewModel.toggleBtnDelete(!TAG_CAN_CLICK);
				}
				Helper.log(" CHECK_CHANGE");
				break;
			default:
				break;
			}
		}
	};
	
	@OnClick(R.id.title_close) public void onCloseClick(View v){
		this.finish();
	}
	
	@OnClick(R.id.title_edit) public void onEditClick(View v){
		mViewModel.toggleEditMode();
	}
	
	@OnClick(R.id.list_btn_checkall) public void onCheckAllClick(View v){
		// Checks every photo when the button currently reads "check all" and unchecks every one
		// otherwise. The message that follows updates the label and the badge to match.
		mViewModel.toggleCheckAll(mBtnCheckall.getText().equals(getString(R.string.checkall)));
		mHandler.sendEmptyMessage(CHECK_CHANGE);
	}
	
	@OnClick(R.id.list_btn_delete_wrap) public void onListDeleteClick(View v){
		// The tag is set by toggleBtnDelete, so it reflects the selection count from the most
		// recent CHECK_CHANGE.
		if((Boolean) v.getTag() == TAG_CAN_CLICK){
			mLoaderModel.proceedDelete();
			mViewModel.showTipDeleteSuccess();
			//删除数据后重新加载数据
			isEditMode = true;
			mAdapter.setEditMode(false);
			mViewModel.toggleEditMode();
			// The reload waits 800 ms before rebuilding the list and choosing between the empty
			// view and the content.
			mHandler.sendEmptyMessageDelayed(ON_CREATE_VIEW, 800);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The branch is chosen by the result code, and the page reloads only when the returned
		// extras flag a data change.
		switch(resultCode){
		case REQUEST_ISDATACHANGE:
			if(data.getExtras().getBoolean("isDataChange")){
				Helper.log("collect changed inipage");
				mViewModel.iniPage();
			}
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);
		ViewUtils.inject(this);
		
		mContext = this;
		// The first child of the content frame is the root of activity_download, and the view
		// model is built around it.
		mView  = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
		
		mListViewListener = this;
		mAdapter = new ListDownloadAdapter(this,mLists);
		mAdapter.setOnCheckChange(new ListDownloadAdapter.OnCheckChange() {
			public void onCheckChange(View v) {
				mHandler.sendEmptyMessage(CHECK_CHANGE);
			}
		});
		
		mViewModel = new DownloadViewModel(this,mView);
		mLoaderModel = new DownloadLoaderModel();
		// The message is queued, so the first iniPage runs after onCreate returns.
		mHandler.sendEmptyMessage(ON_CREATE_VIEW);
	}

	@Override
	public void onRefresh() {
		mViewModel.iniPage();
		// The list is reloaded synchronously; the pull-to-refresh header is then closed after 300
		// ms.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mListView.stopRefresh();
			}
		}, 300);
	}

	@Override
	public void onLoadMore() {
	}
	
	class DownloadViewModel extends ViewModel{

		public DownloadViewModel(Context context, View rootView) {
			super(context, rootView);
		}
		
		@Override
		public void iniPage() {
			// mViewEmpty and mTipDialog come from the ViewModel superclass.
			mTitleTxt.setText(R.string.page_download_title);
			((TextView) mViewModel.mViewEmpty.findViewById(R.id.viewloading_empty_txt))
				.setText(R.string.page_download_empty);		
			// Fills mLists before the empty-or-content choice below, because that choice depends
			// on the list size.
			mLoaderModel.iniList();
			// An empty result shows the empty view and hides the edit button; a later non-empty
			// one shows the list and the button again.
			if(mLists.size() == 0){
				mViewModel.showEmpty();
				mTitleEdit.setVisibility(View.INVISIBLE);
			}else{
				mViewModel.showPageContent();
				mTitleEdit.setVisibility(View.VISIBLE);
			}
			// Paging is turned off because every matching row is loaded at once.
			mListView.setPullLoadEnable(false);
			mListView.setXListViewListener(mListViewListener);
			mListView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
		}
		
		/**
		 * 列表编辑模式切换
		 */
		private void toggleEditMode(){
			isEditMode = ! isEditMode;
			mAdapter.setEditMode(isEditMode);  
			if(isEditMode){
				// Entering edit mode clears every check, and the queued CHECK_CHANGE then hides
				// the badge and disables delete.
				toggleCheckAll(false);
				mHandler.sendEmptyMessage(CHECK_CHANGE);
				mBarEdit.setVisibility(View.VISIBLE);
				mBtnEdit.setText(R.string.cancel);
			}else{
				mBarEdit.setVisibility(View.GONE);
				mBtnEdit.setText(R.string.edit);
			}
		}
		
		/**
		 * 设置全部删除按钮的tag和色值
		 */
		private void toggleBtnDelete(boolean canDelete){
			// The tag carries the enabled state to onListDeleteClick, and the text colour shows
			// that state to the user.
			mBtnDeleteWrap.setTag(canDelete);
			if(canDelete){
				mBtnDelete.setTextColor(getResources().getColor(R.color.blue));
			}else{
				mBtnDelete.setTextColor(getResources().getColor(R.color.color_999999));
			}
		}
		
		/**
		 * 全选和非全选的状态切换
		 */
		private void toggleCheckAll(boolean checkall){
			for(int i=0;i<mLists.size();i++){
				Photo photo = mLists.get(i);
				photo.setChecked(checkall);
			}
			mAdapter.notifyDataSetChanged();
		}
		
		private void showTipDeleteSuccess(){
			mTipDialog.setAutoHide(true);
			mTipDialog.setPicURL(R.drawable.ic_tip_success);
			mTipDialog.setTxtSource(R.string.delete_success);
			mTipDialog.show();
		}
	}
	
	class DownloadLoaderModel{

		public void iniList(){
			// If the query throws, this empty list is used instead, so the page shows its empty
			// view.
			List<Photo> lists = new ArrayList<Photo>();
			try {
				db.createTableIfNotExist(Photo.class);
				// Only rows with a non-empty localUrl are loaded, in date order. proceedDelete
				// clears that column, which keeps deleted items out of later loads.
				lists = db.findAll(Selector.from(Photo.class).where("localUrl", "!=", "").orderBy("date"));
				Helper.log("getDataFromDB and size:"+lists.size());
			} catch (DbException e) {
				e.printStackTrace();
			}
			mLists.clear();
			mLists.addAll(lists);
		}
		
		/**
		 * <b>Summary: </B><br/>删除所有选中的数据列表
		 * 
		 */
		public void proceedDelete(){
			List<Photo> tempList = new ArrayList<Photo>();
			// Each checked photo has its file deleted and a media-scan broadcast sent for the
			// removed path. Its localUrl is then blanked and the photo is queued for the database
			// update.
			for(Photo oPhoto : mLists){
				if(oPhoto.isChecked()){
					try {
						File file = new File(oPhoto.getLocalUrl());
						if(file.exists()){
							file.delete();
							mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.parse("file://" + file.getPath())));
						}
					} catch (Exception e) {}
					oPhoto.setLocalUrl("");
					tempList.add(oPhoto);
				}
			}
			
			try {
				// Writes the blanked localUrl values back to the database; the matching rows are
				// then removed from memory.
				db.updateAll(tempList);
			} catch (DbException e) {
				e.printStackTrace();
			}
			mLists.removeAll(tempList);
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Start and end calls are paired across onResume and onPause, so each visit to the page is
		// tracked by name.
		MobclickAgent.onPageStart("DownloadActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("DownloadActivity");
		MobclickAgent.onPause(this);
	}
	
}
