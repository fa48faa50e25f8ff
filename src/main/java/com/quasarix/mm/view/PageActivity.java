/*
 * Shows one album as a swipeable pager of photos, with ad pages mixed in and a recommendation page
 * at the end. onCreate reads display settings and then either asks about loading on a mobile
 * network or posts ON_CREATE_VIEW. The handler then runs iniPage, whose load result comes back as
 * a LOAD_ message that fills mLists, rebuilds mFragmentList and refreshes the title, progress
 * strip and buttons. Page swipes post ON_CURRENT_CHANGE, so the same handler keeps mCurrent and
 * the controls in step. Both inner classes share the activity's fields: PageViewModel drives views
 * and dialogs, and PageLoaderModel builds the page list and writes downloads and favourites to the
 * database.
 */
package com.quasarix.mm.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.quasarix.mm.BaseActivity;
import com.quasarix.mm.BaseAdFragment;
import com.quasarix.mm.R;
import com.quasarix.mm.adapter.FragmentAdapter;
import com.quasarix.mm.model.Album;
import com.quasarix.mm.model.Constants;
import com.quasarix.mm.model.LoaderModel;
import com.quasarix.mm.model.Photo;
import com.quasarix.mm.model.ViewModel;
import com.quasarix.mm.utils.Helper;
import com.quasarix.mm.utils.PhotoViewPager;
import com.quasarix.mm.utils.ViewUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Taps on a photo page or on the recommendation page reach this activity through the two Callbacks
 * interfaces, and both only toggle the bars.
 */
public class PageActivity extends BaseActivity implements
		PhotoFragment.Callbacks,RecommendFragment.Callbacks {

	/**
	 * Handler message code posted by the pager listener; msg.obj carries the newly selected page
	 * index.
	 */
	public static final int ON_CURRENT_CHANGE = 11;
	/**
	 * Handler message code that starts the first load, or the load after the mobile-network dialog
	 * is confirmed.
	 */
	public static final int ON_CREATE_VIEW = 12;
	@ViewInject(R.id.page_viewpager)
	private PhotoViewPager mViewPager;
	@ViewInject(R.id.page_nav)
	private LinearLayout mNav;
	@ViewInject(R.id.title_title)
	private TextView mBarTitle;
	@ViewInject(R.id.title_wrap)
	private View mBarWrap;
	@ViewInject(R.id.title_right)
	private LinearLayout mBarShare;
	@ViewInject(R.id.page_download)
	private ImageView mBtnDownload; 
	@ViewInject(R.id.page_collect)
	private ImageView mBtnCollect; 
	@ViewInject(R.id.page_ad)
	private FrameLayout mAd;
	@ViewInject(R.id.page_btn_warp)
	private LinearLayout mPageBtnWrap; 
	private View mView;
	/**
	 * Number of photos between two ad pages; read from settings in onCreate with a default of 5,
	 * and used by both addFragment and getRealPosition.
	 */
	private int adFlag;
	/**
	 * 1 shows the bottom ad container, and any other value hides it (default 1).
	 */
	private int barAd;
	/**
	 * The bar ad is rebuilt on each page whose index is a multiple of this value (default 3, so
	 * pages 0, 3, 6 and so on).
	 */
	private int barRefresh;
	/**
	 * Persisted bar visibility: 1 shown, 0 hidden; toggleBar writes it and checkPhotoStatus
	 * reapplies it on each page change.
	 */
	private int photoBar;
	/**
	 * Index of the selected pager page, which counts ad pages; getRealPosition turns it into an
	 * index into mLists.
	 */
	private int mCurrent = 0;
	/**
	 * Photos only, without ads, in load order; addToList appends to it.
	 */
	private List<Photo> mLists = new ArrayList<Photo>();
	/**
	 * Every pager page: photos, ad pages and the recommendation page last. Rebuilt from mLists on
	 * each successful load and shared with mFragmentAdapter.
	 */
	private List<Fragment> mFragmentList = new ArrayList<Fragment>();
	private FragmentAdapter mFragmentAdapter;
	private Activity mContext;
	private Album mAlbum;
	private PageViewModel mViewModel;
	private PageLoaderModel mLoaderModel;
	private SharedPreferences mSharedPreferences;
	/**
	 * Every step of the page runs through this handler on the main thread. The LOAD_ codes are the
	 * load results posted by the loader model, and the two other constants come from this activity.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Order matters: the photos must be in mLists before addFragment builds pages from
			// them, and the pages must exist before iniNav, iniTitle and checkPhotoStatus index
			// mFragmentList by mCurrent.
			case LoaderModel.LOAD_DATA_SUCCESS:
				mLoaderModel.addToList((List<Photo>) msg.obj);
				mLoaderModel.addFragment();
				mViewModel.showPageContent();
				mViewModel.setHasData(true);
				mViewModel.showBar();
				mViewModel.iniNav();
				mViewModel.iniTitle();
				mViewModel.iniBarAd();
				// The adapter holds the same list object, so it only needs telling that the
				// contents were replaced.
				mFragmentAdapter.notifyDataSetChanged();
				mViewModel.checkPhotoStatus();
				Helper.log("LOAD_DATA_SUCCESS");
				break;
			case LoaderModel.LOAD_DATA_FAILURE:
				mViewModel.showFailure();
				Helper.log("LOAD_DATA_FAILURE");
				break;
			case LoaderModel.LOAD_DATA_EXCEPTION:
				mViewModel.showFailure();
				Helper.log("LOAD_DATA_EXCEPTION");
				break;
			case LoaderModel.LOAD_Wifi_EXCEPTION:
				mViewModel.showWifi();
				Helper.log("LOAD_Wifi_EXCEPTION");
				break;
			case ON_CURRENT_CHANGE:
				// Nav, title and buttons all read mCurrent, so it is updated before they are
				// redrawn.
				mCurrent = (Integer) msg.obj;
				mViewModel.iniNav();
				mViewModel.iniTitle();
				mViewModel.checkPhotoStatus();
				break;
			case ON_CREATE_VIEW:
				mViewModel.iniPage();
				break;
			default:
				break;
			}
		}

	};

	@OnClick(R.id.title_wrap)
	public void onFinish(View v) {
		finish();
	}
	
	@OnClick(R.id.title_right)
	public void onShareClick(View v) {
		mViewModel.showShare(mContext);
	}
	
	@OnClick(R.id.page_collect)
	public void onCollectLoadClick(View v) {
		// A button that was never tagged counts as not collected.
		if (v.getTag() == null) {
			v.setTag(false);
		}
		boolean flag = (Boolean) v.getTag();
		// A true tag means the current photo is already a favourite, so this click removes it.
		// Both branches store the flag through addToCollect, which updates the row with the same
		// url or inserts a new one.
		if (flag) {
			Photo photo = mLists.get(mLoaderModel.getRealPosition());
			photo.setCollected(false);
			mLoaderModel.addToCollect(photo);
			mViewModel.showTipCollectCancel();
			mBtnCollect.setImageResource(R.drawable.ic_collect);
			mBtnCollect.setTag(false);
		}else{
			Photo photo = mLists.get(mLoaderModel.getRealPosition());
			photo.setCollected(true);
			mLoaderModel.addToCollect(photo);
			mViewModel.showTipCollected();
			mBtnCollect.setImageResource(R.drawable.ic_collect_cur);
			mBtnCollect.setTag(true);
		}
	}
	
	@OnClick(R.id.page_download)
	public void onDownLoadClick(View v) {
		// An untagged button counts as not downloaded; a true tag only shows the done tip again,
		// without loading anything.
		if (v.getTag() == null) {
			v.setTag(false);
		}
		boolean flag = (Boolean) v.getTag();
		if (flag) {
			mViewModel.showTipDownload();
		}else{
			// Download is offered only on photo pages; ad and recommendation pages are skipped.
			Fragment fragment = mFragmentList.get(mCurrent);
			if(fragment instanceof PhotoFragment) {
				final Photo photo = mLists.get(mLoaderModel.getRealPosition());
				String url = photo.getUrl();
		        ImageLoader.getInstance().loadImage(url, new ImageLoadingListener() {
		            @Override
		            public void onLoadingStarted(String imageUri, View view) {
		            	mViewModel.showTipDownloading();
		            }
	
		            @Override
		            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		            	
		                // The load is asynchronous, so the error tip is shown only if the user is
		                // still on the photo whose url failed.
		                if(
		                	mFragmentList.get(mCurrent) instanceof PhotoFragment && 
		                	imageUri.equals(mLists.get(mLoaderModel.getRealPosition()).getUrl())
		                ){
		                	mViewModel.showTipDownloadError();
		                }
		            }
	
		            @Override
		            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		            	// The file name is the album id, an underscore and the last path segment
		            	// of the url; for example album 7 and a url ending in /b.jpg give 7_b.jpg
		            	// in the download folder.
		            	String[] strarray = photo.getUrl().split("/");
		            	String fileName = mAlbum.getId()+"_"+strarray[strarray.length -1];
		            	File file = Helper.getDownloadPath(mContext);
		            	String url = file.getPath()+"/"+fileName;
		            	// A file that could not be written is not recorded.
		            	if(!mLoaderModel.saveBitmap(loadedImage, url)){
		            		return;
		            	}
		                photo.setLocalUrl(url);
		                mLoaderModel.addToDownload(photo);
		                
		                //通知刷新媒体库
		                mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + url)));  
		                // The file is recorded whatever page is showing, but the button only
		                // changes if the same photo is still on screen.
		                if(
		                	mFragmentList.get(mCurrent) instanceof PhotoFragment && 
		                	imageUri.equals(mLists.get(mLoaderModel.getRealPosition()).getUrl())
		                ){
		                	mViewModel.showTipDownload();
		                	mBtnDownload.setImageResource(R.drawable.ic_download_cur);
		                	mBtnDownload.setTag(true);
		                }
		            }
	
		            @Override
		            public void onLoadingCancelled(String imageUri, View view) {
	
		            }
	
		        });
			}
		}
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_page);

		ViewUtils.inject(this);
		// Every setting below falls back to its default when the key has never been written.
		mSharedPreferences = getSharedPreferences("setting", Context.MODE_PRIVATE);
		adFlag = mSharedPreferences.getInt("setting_adFlag", 5);
		barAd = mSharedPreferences.getInt("setting_barAd", 1);
		barRefresh = mSharedPreferences.getInt("setting_barRefresh", 3);
		photoBar = mSharedPreferences.getInt("setting_photoBar", 1);
		// The album passed in by the caller; its id is used for the load request and for download
		// file names.
		mAlbum = (Album) getIntent().getSerializableExtra("albumObject");
		mContext = this;
		mLoaderModel = new PageLoaderModel(mContext, http, mHandler);
		mView = this.getWindow().getDecorView().findViewById(android.R.id.content);
		mViewModel = new PageViewModel(mContext, mView);
		mFragmentAdapter = new FragmentAdapter(this.getSupportFragmentManager(),
				mFragmentList);
		// When Helper.is3G reports true and downloading over mobile data has not been allowed in
		// settings, loading waits for the user to confirm in the dialog.
		if (Helper.is3G(mContext) && !getSharedPreferences("setting",Context.MODE_PRIVATE).getBoolean("setting_wifi_down", false)) {
			mViewModel.showWifiDialog();	
		}else{
			mHandler.sendEmptyMessage(ON_CREATE_VIEW);	
		}

	}

	@Override
	public void onPhotoClick(Photo mPhoto) {
		mViewModel.toggleBar();
	}
	@Override
	public void onRecommendClick(View v) {
		mViewModel.toggleBar();
	}
	
	@Override
	public void onResume() {
		super.onResume(); 
		// Reports resume and pause to the analytics agent so it can track this screen's sessions.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Owns every view update and dialog on this page; it reads and writes the activity's fields
	 * directly.
	 */
	private class PageViewModel extends ViewModel{
		private Context mContext;
		public PageViewModel(Context context, View rootView){
			super(context, rootView);	
			mContext = context;
			// Both the failure view and the network view act as retry buttons that restart the
			// whole load.
			mViewFailure.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					iniPage();
				}
			});
			mViewWifi.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					iniPage();
				}
			});
		}
		
		/**
		 * If photoBar is 0, the title bar and buttons are hidden right after being shown, so the
		 * saved hidden state wins.
		 */
		public void showBar() {
			mNav.setVisibility(View.VISIBLE);
			mPageBtnWrap.setVisibility(View.VISIBLE);
			if (photoBar == 1) {
				mBarWrap.setVisibility(View.VISIBLE);
				mPageBtnWrap.setVisibility(View.VISIBLE);
			}else{
				mBarWrap.setVisibility(View.INVISIBLE);
				mPageBtnWrap.setVisibility(View.INVISIBLE);
			}
		}

		/**
		 * Draws one equal-width segment per page, ads and recommendation included; segments up to
		 * and including mCurrent take the highlight colour, so with 10 pages on page 3 the first
		 * four are highlighted.
		 */
		public void iniNav() {
			mNav.removeAllViews();
			for (int i = 0; i < mFragmentList.size(); i++) {
					View v = new View(mContext);
					v.setLayoutParams(new LinearLayout.LayoutParams(
							0,
							LinearLayout.LayoutParams.MATCH_PARENT,1));
					if (i <= mCurrent) {
						v.setBackgroundColor(PageActivity.this.getResources().getColor(R.color.page_nav_cur));
					}else{
						v.setBackgroundColor(PageActivity.this.getResources().getColor(R.color.page_nav_background));
					}
					mNav.addView(v);
			}
		}
		
		/**
		 * Flips the current state: if the buttons are visible they are hidden, and the reverse.
		 */
		public void toggleBar() {
			toggleBar(mPageBtnWrap.getVisibility() == View.VISIBLE);
		}
		
		public void toggleBar(boolean isVisible) {
			// The new state is saved first, so later page changes in checkPhotoStatus restore it.
			mSharedPreferences.edit().putInt("setting_photoBar", isVisible ? 0 : 1).commit();
			mBarWrap.setVisibility(isVisible ? View.INVISIBLE : View.VISIBLE);
			mPageBtnWrap.setVisibility(isVisible ? View.INVISIBLE : View.VISIBLE);
		}

		/**
		 * Photo pages show a 1-based counter of photos only, so with adFlag 5 page 6 (the photo
		 * after the first ad) reads 6/N rather than 7/N.
		 */
		public void iniTitle() {
			Fragment fragment = mFragmentList.get(mCurrent);
			if (fragment instanceof RecommendFragment) {
				mBarTitle.setText("\ufffd\u01bc\ufffd\u037c\ufffd\ufffd");
			}
			else if(fragment instanceof BaseAdFragment){
				mBarTitle.setText("");
			}else{
				mBarTitle.setText((mLoaderModel.getRealPosition() + 1) + "/"+ mLists.size());
			}
		}
		
		public void iniBarAd() {
			if (barAd == 1) {
				mAd.setVisibility(View.VISIBLE);
				showBarAd();
			}else{
				mAd.setVisibility(View.GONE);
				// With the ad hidden, the button row gets a bottom margin from
				// ViewUtil.getRealLength for the value 20.
				ViewGroup.LayoutParams layoutParams = mPageBtnWrap.getLayoutParams();
				  ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(0, 0, 0, ViewUtil.getRealLength((Activity)mContext, 20));
				  mPageBtnWrap.setLayoutParams(layoutParams);
				
			}
		}
		
		private void showBarAd() {
			if (barAd == 1) {
				Helper.log("showBarAd");
				try {
					FragmentManager fm = getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					// Any fragment already in the ad container is removed before the new one is
					// placed in it.
					Fragment oldDetail = fm.findFragmentById(R.id.page_ad);
					if (oldDetail != null) {
						ft.remove(oldDetail);
					}
					Fragment barAdFragment = null;
					// The ad kind comes from the setting_adTypeBar setting, default 0, and is
					// matched against the Constants ad types.
					int adType = mSharedPreferences.getInt("setting_adTypeBar", 0);
					if (adType == Constants.AD_TYPE_GDT) {
						Helper.log("AD_TYPE_GDT");
						barAdFragment = AdGDTBarFragment.newInstance();
					}else if(adType == Constants.AD_TYPE_WEB){
						barAdFragment = AdWebFragment.newInstance("http://app.example:832/action/pageAd.php?type=adBar");
					}
					else if(adType == Constants.AD_TYPE_BD){
						Helper.log("AD_TYPE_BD");
						barAdFragment = AdBDBarFragment.newInstance();
					}
					
					ft.replace(R.id.page_ad, barAdFragment);
					// Allows the commit even after the activity has saved its state, where a plain
					// commit would throw.
					ft.commitAllowingStateLoss();
				} catch (Exception e) {
					// Any failure while swapping the ad fragment is logged, and the page keeps
					// working without a new ad.
					Helper.log(e.getMessage());
				}
			}
		}
		
		public void showShare(Context context) {
			// The dialog is shown before its content is set, because its window gets its content
			// view only after show.
			final AlertDialog shareDialog = new AlertDialog.Builder(context).create();
	        shareDialog.show();  
			shareDialog.getWindow().setContentView(R.layout.view_share);
		     Button cancel = (Button) shareDialog.getWindow().findViewById(R.id.share_cancel); 
		     cancel.setOnClickListener(new View.OnClickListener() {  
		         @Override  
		         public void onClick(View v) {  
		        	 shareDialog.cancel();
		         }  
		     });  
		}
		
		/**
		 * Called after each load and each page change to sync the bars, the bar ad and the two
		 * action buttons with the current page.
		 */
		public void checkPhotoStatus() {
			Fragment fragment = mFragmentList.get(mCurrent);
			// The recommendation page always shows the bars, whatever the saved choice.
			if (fragment instanceof RecommendFragment) {
				mBarWrap.setVisibility(View.VISIBLE);
				mPageBtnWrap.setVisibility(View.VISIBLE);
			}else {
				// Passing true when the saved value is 0 makes toggleBar hide the bars, so the
				// saved state is applied rather than flipped.
				toggleBar(mSharedPreferences.getInt("setting_photoBar", 1) == 0);
			}
			if (mCurrent%barRefresh == 0) {
				showBarAd();
			}
			if(fragment instanceof PhotoFragment) {
				if (mBtnDownload.getVisibility() == View.INVISIBLE) {
					mBtnDownload.setVisibility(View.VISIBLE);
				}
				if (mBtnCollect.getVisibility() == View.INVISIBLE) {
					mBtnCollect.setVisibility(View.VISIBLE);
				}
				// Each button's state is read from the database row with the same url: a non-empty
				// local path marks a download, and the collected flag marks a favourite.
				Photo photo = mLists.get(mLoaderModel.getRealPosition());
				try {
					Photo p = PageActivity.this.db.findFirst(Selector.from(Photo.class).where("url", "=", photo.getUrl()));
					if(p != null && p.getLocalUrl() != null && !p.getLocalUrl().equals("")){
						mBtnDownload.setTag(true);
						mBtnDownload.setImageResource(R.drawable.ic_download_cur);
					}
					else{
						mBtnDownload.setTag(false);
						mBtnDownload.setImageResource(R.drawable.ic_download);
					}
				} catch (DbException e) {
					Helper.log(e.getMessage());
					mBtnDownload.setTag(false);
					mBtnDownload.setImageResource(R.drawable.ic_download);
				}
				
				try {
					Photo p = PageActivity.this.db.findFirst(Selector.from(Photo.class).where("url", "=", photo.getUrl()));
					if(p != null && p.isCollected()){
						mBtnCollect.setTag(true);
						mBtnCollect.setImageResource(R.drawable.ic_collect_cur);
					}
					else{
						mBtnCollect.setTag(false);
						mBtnCollect.setImageResource(R.drawable.ic_collect);
					}
				} catch (DbException e) {
					Helper.log(e.getMessage());
					mBtnCollect.setTag(false);
					mBtnCollect.setImageResource(R.drawable.ic_collect);
				}
			}else{
				// Ad and recommendation pages have no photo to save or collect, so both buttons
				// are hidden.
				mBtnDownload.setVisibility(View.INVISIBLE);
				mBtnCollect.setVisibility(View.INVISIBLE);
			}
		}
		
		public void showWifiDialog() {
			 final AlertDialog wifiDialog = new AlertDialog.Builder(mContext).create();
	         wifiDialog.show();  
	          wifiDialog.getWindow().setContentView(R.layout.view_alertdialog);
	          Button cancel = (Button) wifiDialog.getWindow().findViewById(R.id.btn_neg);  
	          Button confirm = (Button) wifiDialog.getWindow().findViewById(R.id.btn_pos);
	          TextView title = (TextView) wifiDialog.getWindow().findViewById(R.id.txt_title);
	          title.setVisibility(View.GONE);
	          TextView tip = (TextView) wifiDialog.getWindow().findViewById(R.id.txt_msg);
	          cancel.setText(R.string.cancel);
	          tip.setPadding(0, 30, 0, 30);
	          tip.setText(R.string.page_wifi_alert);
	          confirm.setText(R.string.proceed);
	          // Back and outside taps cannot close the dialog, so the user must pick one of the
	          // two buttons.
	          wifiDialog.setCancelable(false);

	          
	          cancel.setOnClickListener(new View.OnClickListener() {  
	                  @Override  
	                  public void onClick(View v) {  
	                	  // cancel() fires the cancel listener below, so declining closes the
	                	  // activity.
	                	  wifiDialog.cancel();
	                  }  
	          });
	          confirm.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mHandler.sendEmptyMessage(ON_CREATE_VIEW);
					// dismiss() does not fire the cancel listener, so confirming keeps the activity
					// open and starts loading.
					wifiDialog.dismiss();
				}
			});
	          wifiDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
                	  finish();
				}
			});
		}
		
		public void showTipDownload(){
			mTipDialog.setAutoHide(true);
			mTipDialog.setPicURL(R.drawable.ic_tip_download);
			mTipDialog.setTxtSource(R.string.tip_download);
			mTipDialog.show();	
		}
		
		public void showTipCollected(){
			mTipDialog.setAutoHide(true);
			mTipDialog.setPicURL(R.drawable.ic_tip_collect);
			mTipDialog.setTxtSource(R.string.tip_collect);
			mTipDialog.show();	
		}
		
		public void showTipCollectCancel(){
			mTipDialog.setAutoHide(true);
			mTipDialog.setPicURL(R.drawable.ic_tip_collect_cancel);
			mTipDialog.setTxtSource(R.string.tip_collect_cancel);
			mTipDialog.show();	
		}
		
		/**
		 * Unlike the other tips this one does not hide itself; it stays until the next tip
		 * replaces it.
		 */
		public void showTipDownloading(){
			mTipDialog.setAutoHide(false);
			mTipDialog.setPicURL(R.drawable.tipdialog_loading);
			mTipDialog.setTxtSource(R.string.tip_downloading);
			mTipDialog.show();	
		}
		
		public void showTipDownloadError(){
			mTipDialog.setAutoHide(true);
			mTipDialog.setPicURL(R.drawable.tipdialog_alert);
			mTipDialog.setTxtSource(R.string.tip_downloaderror);
			mTipDialog.show();	
		}
		
		@Override
		public void iniPage() {
			Helper.log("iniPage");
			mViewModel.showLoading();
			// The response arrives later as a LOAD_ handler message.
			mLoaderModel.LoadData("http://app.example:832/action/iso_action.php?action=article&id=" + mAlbum.getId(),
					LoaderModel.LOAD_DATA_NONE, Photo.class);
			try {
				mViewPager.setAdapter(mFragmentAdapter);
			} catch (Exception e) {
			}
			// Retries call iniPage again, so old listeners are removed first; otherwise each
			// selection would post ON_CURRENT_CHANGE once per retry.
			mViewPager.clearOnPageChangeListeners();
			mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				public void onPageSelected(int pos) {
					// 通过Message对象向主线程发送数据
					Message message = new Message();
					// 将当前页码存入消息对象中
					message.obj = pos;
					// 为消息对象的what属性赋值，以便主线程切换时使用
					message.what = ON_CURRENT_CHANGE;
					// 将消息放入消息队列中
					mHandler.sendMessage(message);
				}
				
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {
				}
				
				public void onPageScrollStateChanged(int state) {
				}
			});
		}
	}
	
	/**
	 * Holds the page's data work: merging loaded photos, building the page list, mapping pages to
	 * photos and saving files and database rows.
	 */
	private class PageLoaderModel extends LoaderModel{

		public PageLoaderModel(Context context, HttpUtils http, Handler handler) {
			super(context, http, handler);
		}

		/**
		 * Skips a photo whose non-zero id is already in mLists. Photos with id 0 are always added,
		 * so a repeated load can add the same id-0 photo twice.
		 */
		public void addToList(List<Photo> list) {
			for (Photo oItem : list) {
			    boolean contains = false;
			    if(oItem.getId() !=0 ){
				    for(Photo iItem : mLists){
				        if(iItem.getId() == oItem.getId()){
				            contains = true;
				            break;
				        }
				    }
			    }
			    if(!contains){
			    	mLists.add(oItem);
			    }
			}  
			Helper.log("mListSize:" + mLists.size());
		}
		
		/**
		 * Matches rows by url: an existing row gets only the new local path, so its collected flag
		 * is kept; otherwise the whole photo is inserted.
		 */
		public void addToDownload(Photo photo){
			try {
				PageActivity.this.db.createTableIfNotExist(Photo.class);
				Photo p = PageActivity.this.db.findFirst(Selector.from(Photo.class).where("url", "=", photo.getUrl()));
				if(p != null){
					p.setLocalUrl(photo.getLocalUrl());
					PageActivity.this.db.saveOrUpdate(p);
				}
				else{
					PageActivity.this.db.save(photo);
				}
			} catch (DbException e) {
				// Database errors are only printed, so the UI still reports the download as done.
				e.printStackTrace();
			}
		}
		
		/**
		 * Same url match as addToDownload, but only the collected flag is copied onto an existing
		 * row, so a saved local path is kept.
		 */
		public void addToCollect(Photo photo){
			try {
				PageActivity.this.db.createTableIfNotExist(Photo.class);
				Photo p = PageActivity.this.db.findFirst(Selector.from(Photo.class).where("url", "=", photo.getUrl()));
				if(p != null){
					p.setCollected(photo.isCollected());
					PageActivity.this.db.saveOrUpdate(p);
				}
				else{
					PageActivity.this.db.save(photo);
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Pages come in groups of adFlag photos and one ad. With adFlag 5, page 6 gives 6 -
		 * floor(6/6) = 5, the sixth photo, and page 4 gives 4 - 0 = 4.
		 */
		public int getRealPosition() {
			// subtract the ad pages inserted after every adFlag photos
			return mCurrent - (int) Math.floor(((double) mCurrent / (adFlag+1)));
		}
		
		/**
		 * Rebuilds every page from scratch after a successful load, inserting an ad after every
		 * adFlag photos and ending with the recommendation page. With 12 photos and adFlag 5, ads
		 * follow photos 5 and 10, giving 15 pages.
		 */
		public void addFragment() {
			mFragmentList.clear();
			for (int i = 0; i < mLists.size(); i++) {
				Photo photo = mLists.get(i);
				PhotoFragment photoFragment = PhotoFragment.newInstance(photo);
				mFragmentList.add(photoFragment);
				if ((i + 1) % adFlag == 0 && i > 0) {
					Fragment adFragment = null;
					// The page ad kind comes from setting_adTypePage, default 0, separately from
					// the bar ad setting.
					int adType = mSharedPreferences.getInt("setting_adTypePage", 0);
					if (adType == Constants.AD_TYPE_GDT) {
						Helper.log("AD_TYPE_GDT");
						adFragment = AdGDTPageFragment.newInstance();
					}else if(adType == Constants.AD_TYPE_WEB){
						adFragment = AdWebFragment.newInstance("http://app.example:832/action/pageAd.php?type=adPage");
					}
					else if(adType == Constants.AD_TYPE_BD){
						adFragment = AdBDPageFragment.newInstance();
					}				
					
					mFragmentList.add(adFragment);
				}
			}
			// The recommendation page is always last, after any trailing ad.
			RecommendFragment recommendFragment = RecommendFragment.newInstance(mAlbum);
			mFragmentList.add(recommendFragment);
		}
		
		public boolean saveBitmap(Bitmap bitmap,String url){
		      File f = new File(url);
		      Helper.log(f);
		      // An older file with the same name is removed so the new image replaces it.
		      if(f.exists()){
		           f.delete();
		      }
		      try (FileOutputStream out = new FileOutputStream(f)) {
		           // Written as JPEG at quality 90 whatever the source format, and the stream is
		           // closed by try-with-resources.
		           bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		           out.flush();
		      } catch (Exception e) {
		    	  // The error tip is shown here, so the caller only has to stop when this returns
		    	  // false.
		    	  mViewModel.showTipDownloadError();
		           Helper.log(e.getMessage());
		           return false;
		      }
		      return true;
		}
	}
}
