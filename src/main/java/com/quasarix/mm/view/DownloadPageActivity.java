/*
 * Shows the downloaded photos from the local database in a swipe pager and lets the user download,
 * collect or open the album of the current photo. An ad page is placed after every adFlag photos.
 * onCreate reads the ad and bar settings, then posts ON_CREATE_VIEW so that PageViewModel.iniPage
 * runs on the handler; iniPage fills mLists through PageLoaderModel.loadData and posts
 * LOAD_DATA_SUCCESS or LOAD_DATA_EXCEPTION. On success addFragment builds mFragmentList, and the
 * pager opens on the page of the photo passed in the intent. Each page change posts
 * ON_CURRENT_CHANGE, which stores the pager position in mCurrent and redraws the nav, title and
 * buttons; getRealPosition turns that position back into an index in mLists.
 */
package com.quasarix.mm.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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
 * Pager screen over the photos saved in the local database, with ad pages mixed in among them. It
 * returns result code REQUEST_ISDATACHANGE and an "isDataChange" extra so the caller knows
 * whether to reload.
 */
public class DownloadPageActivity extends BaseActivity implements
		PhotoFragment.Callbacks, RecommendFragment.Callbacks {

	/**
	 * Handler message codes: ON_CURRENT_CHANGE carries the new pager position in obj, and
	 * ON_CREATE_VIEW starts loading.
	 */
	public static final int ON_CURRENT_CHANGE = 11;
	public static final int ON_CREATE_VIEW = 12;
	public static final String ISDATACHANGE = "isDataChange";

	@ViewInject(R.id.page_viewpager)
	private PhotoViewPager mViewPager;

	@ViewInject(R.id.title_right)
	private LinearLayout mBarShare;

	@ViewInject(R.id.title_title)
	private TextView mBarTitle;

	@ViewInject(R.id.title_gotoAlbum)
	private TextView mGotoAlbum;

	@ViewInject(R.id.title_wrap)
	private View mBarWrap;

	@ViewInject(R.id.page_ad)
	private FrameLayout mAd;

	@ViewInject(R.id.page_btn_warp)
	private LinearLayout mPageBtnWrap;

	@ViewInject(R.id.page_download)
	private ImageView mBtnDownload;

	@ViewInject(R.id.page_collect)
	private ImageView mBtnCollect;
	// 需要判断是否广告位 如果是需要去除
	private int mCurrent = 0;
	@ViewInject(R.id.page_nav)
	private LinearLayout mNav;

	/**
	 * The photo the screen opens on, taken from the "photo" extra; iniCurrent finds it in mLists
	 * by localUrl.
	 */
	private Photo mPhoto;

	private Activity mContext;
	private PageViewModel mViewModel;
	private PageLoaderModel mLoaderModel;
	private FragmentAdapter mFragmentAdapter;
	/**
	 * mLists holds only photos, while mFragmentList holds photo and ad pages in pager order.
	 * Because mCurrent is a pager position, it must go through getRealPosition before it indexes
	 * mLists.
	 */
	private List<Photo> mLists = new ArrayList<Photo>();
	private List<Fragment> mFragmentList = new ArrayList<Fragment>();

	/**
	 * Set by any collect toggle and returned on exit so the caller knows to reload.
	 */
	private boolean isDataChange = false;
	private View mView;

	/**
	 * These are read once in onCreate from the "setting" preferences. adFlag is how many photos
	 * come before each ad page (default 5); barAd == 1 turns the bar ad on; barRefresh is how many
	 * positions apart the bar ad reloads (default 3); photoBar == 1 shows the bars at start.
	 * adFlag and barRefresh are used as divisors with %, so a value of zero throws
	 * ArithmeticException.
	 */
	private int adFlag;
	private int barAd;
	private int barRefresh;
	private int photoBar;
	private SharedPreferences mSharedPreferences;

	@OnClick(R.id.title_back)
	public void onFinish(View v) {
		Intent i = new Intent();
		i.putExtra("isDataChange", isDataChange);
		// The caller tells this screen apart by its result code. isDataChange is set after any
		// collect toggle.
		this.setResult(DownloadActivity.REQUEST_ISDATACHANGE, i);

		finish();
	}

	@OnClick(R.id.title_right)
	public void onShareClick(View v) {
		mViewModel.showShare(mContext);
	}

	@OnClick(R.id.title_gotoAlbum)
	public void onGotoAlbum(View v) {
		// checkPhotoStatus hides this button on non-photo pages, and the album is passed with only
		// its id set.
		Photo photo = mLists.get(mLoaderModel.getRealPosition());
		Intent i = new Intent(mContext, PageActivity.class);
		Album album = new Album();
		album.setId(photo.getAlbumId());
		i.putExtra("albumObject", album);
		mContext.startActivity(i);
	}

	@OnClick(R.id.page_collect)
	public void onCollectLoadClick(View v) {
		// The tag mirrors the collected state that checkPhotoStatus set, and an untagged view
		// counts as not collected. Both branches write the flipped flag through addToCollect,
		// which updates only the collected flag of the row with the same url, or saves the whole
		// photo if no such row exists.
		if (v.getTag() == null)
			v.setTag(false);
		boolean flag = (Boolean) v.getTag();
		if (flag) {
			Photo photo = mLists.get(mLoaderModel.getRealPosition());
			photo.setCollected(false);
			mLoaderModel.addToCollect(photo);
			mViewModel.showTipCollectCancel();
			mBtnCollect.setImageResource(R.drawable.ic_collect);
			mBtnCollect.setTag(false);
		} else {
			Photo photo = mLists.get(mLoaderModel.getRealPosition());
			photo.setCollected(true);
			mLoaderModel.addToCollect(photo);
			mViewModel.showTipCollected();
			mBtnCollect.setImageResource(R.drawable.ic_collect_cur);
			mBtnCollect.setTag(true);
		}
		isDataChange = true;
	}

	@OnClick(R.id.page_download)
	public void onDownLoadClick(View v) {
		// A tag of true means checkPhotoStatus or an earlier download found a local file for this
		// photo, so only the tip is shown and nothing is fetched again.
		if (v.getTag() == null)
			v.setTag(false);

		boolean flag = (Boolean) v.getTag();

		if (flag) {
			mViewModel.showTipDownload();
		} else {
			// mCurrent is a pager position, so the page type is checked first: ad and recommend
			// pages have no photo to download.
			Fragment fragment = mFragmentList.get(mCurrent);
			if (fragment instanceof PhotoFragment) {
				final Photo photo = mLists.get(mLoaderModel
						.getRealPosition());
				String url = photo.getUrl();
				// ImageLoader calls back when the image is ready, and the user may have swiped by
				// then. The callbacks therefore compare imageUri with the photo now shown before
				// they touch the tips or the button.
				ImageLoader.getInstance().loadImage(url,
						new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
								mViewModel.showTipDownloading();
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {

								if (mFragmentList.get(mCurrent) instanceof PhotoFragment) {
									if (imageUri
											.equals(mLists
													.get(mLoaderModel
															.getRealPosition())
													.getUrl()))
										mViewModel.showTipDownloadError();

								}
							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {

							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								// The file name is the album id, an underscore and the last url
								// segment; for example, album 7 and ".../pics/b.jpg" give
								// "7_b.jpg" inside the directory from Helper.getDownloadPath.
								String[] strarray = photo.getUrl()
										.split("/");
								String fileName = photo.getAlbumId() + "_"
										+ strarray[strarray.length - 1]; // 图片保存文件名
								File file = Helper
										.getDownloadPath(mContext);
								String url = file.getPath() + "/" + fileName; // 本地路径
								// 存储

								if (!mLoaderModel.saveBitmap(loadedImage, url))
									return;
								// Reached only when saveBitmap wrote the file; on failure it has
								// already shown the error tip. The stored local path lets the row
								// pass loadData's non-empty localUrl filter.
								photo.setLocalUrl(url);
								mLoaderModel.addToDownload(photo);

								if (mFragmentList.get(mCurrent) instanceof PhotoFragment) {
									if (imageUri
											.equals(mLists
													.get(mLoaderModel
															.getRealPosition())
													.getUrl())) {
										mViewModel.showTipDownload();
										mBtnDownload.setImageResource(R.drawable.ic_download_cur);
										mBtnDownload.setTag(true);
									}
								}
							}
						});
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The full-screen flag is set before setContentView.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_page_static);
		ViewUtils.inject(this);
		mSharedPreferences = getSharedPreferences("setting", MODE_PRIVATE);
		adFlag = mSharedPreferences.getInt("setting_adFlag", 5);
		barAd = mSharedPreferences.getInt("setting_barAd", 1);
		barRefresh = mSharedPreferences.getInt("setting_barRefresh", 3);
		photoBar = mSharedPreferences.getInt("setting_photoBar", 1);

		mPhoto = (Photo) getIntent().getSerializableExtra(
				"photo");
		mContext = this;
		mLoaderModel = new PageLoaderModel(mContext, http, mHandler);
		mView = getWindow().getDecorView().findViewById(android.R.id.content);
		mViewModel = new PageViewModel(mContext, mView);
		mFragmentAdapter = new FragmentAdapter(getSupportFragmentManager(),
				mFragmentList);

		// Posting instead of calling iniPage directly defers loading until onCreate has returned
		// and the handler runs on the main thread.
		mHandler.sendEmptyMessage(ON_CREATE_VIEW);
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case ON_CURRENT_CHANGE:
				// obj is the boxed pager position from onPageSelected.
				mCurrent = (Integer) msg.obj;

				mViewModel.iniNav();
				mViewModel.iniTitle();
				mViewModel.checkPhotoStatus();
				break;
			case ON_CREATE_VIEW:
				mViewModel.iniPage();
				break;
			case LoaderModel.LOAD_DATA_SUCCESS:
				// addFragment must run before the nav, title and status calls, since they all
				// index mFragmentList by mCurrent. iniCurrent then moves mCurrent to the photo
				// that was passed in. iniNav and iniTitle above ran for the old position; when
				// setCurrentItem changes the page, the listener posts ON_CURRENT_CHANGE to redraw
				// them.
				mLoaderModel.addFragment();

				mViewModel.showPageContent();
				mViewModel.setHasData(true);
				mViewModel.showBar();
				mViewModel.iniNav();
				mViewModel.iniTitle();
				mLoaderModel.iniCurrent();
				mViewModel.iniBarAd();

				mViewPager.setCurrentItem(mCurrent);
				mFragmentAdapter.notifyDataSetChanged();
				mViewModel.checkPhotoStatus();
				Helper.log("LOAD_DATA_SUCCESS");
				break;
			case LoaderModel.LOAD_DATA_EXCEPTION:
				mViewModel.showFailure();

				Helper.log("LOAD_DATA_EXCEPTION");
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 实现图片点击回调接口
	 */
	@Override
	public void onPhotoClick(Photo mPhoto) {
		mViewModel.toggleBar();
	}

	@Override
	public void onRecommendClick(View v) {
		mViewModel.toggleBar();
	}

	/**
	 * The view side of the screen: it builds the pages, nav strip, title, bars and tip dialogs on
	 * the activity's fields.
	 */
	private class PageViewModel extends ViewModel {
		private Context mContext;

		public PageViewModel(Context context, View rootView) {
			super(context, rootView);
			this.mContext = context;

			// The failure view and the no-wifi view both retry by running iniPage again.
			mViewFailure.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					iniPage();
				}
			});

			mViewWifi.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					iniPage();
				}
			});
		}

		public void showBar() {
			mGotoAlbum.setVisibility(View.VISIBLE);
			mNav.setVisibility(View.VISIBLE);
			mPageBtnWrap.setVisibility(View.VISIBLE);

			// photoBar is the bar state stored at launch; later toggles write the preference but
			// not this field.
			if (photoBar == 1) {
				mBarWrap.setVisibility(View.VISIBLE);
				mPageBtnWrap.setVisibility(View.VISIBLE);
			} else {
				mBarWrap.setVisibility(View.INVISIBLE);
				mPageBtnWrap.setVisibility(View.INVISIBLE);
			}
		}

		public void iniNav() {
			mNav.removeAllViews();
			// Draws one equal-weight segment per page, ads included. Segments up to and including
			// mCurrent get the current colour; for example, 7 pages at position 2 light the first
			// three.
			for (int i = 0; i < mFragmentList.size(); i++) {
				View v = new View(mContext);
				v.setLayoutParams(new LinearLayout.LayoutParams(0,
						LayoutParams.MATCH_PARENT, 1f));
				if (i <= mCurrent)
					v.setBackgroundColor(getResources().getColor(
							R.color.page_nav_cur));
				else
					v.setBackgroundColor(getResources().getColor(
							R.color.page_nav_background));
				mNav.addView(v);
			}
		}

		public void toggleBar() {
			// The argument is whether the button row is shown now, so each call flips both bars.
			toggleBar(mPageBtnWrap.getVisibility() == View.VISIBLE);
		}

		public void toggleBar(boolean isVisible) {
			// Stores the new state (1 shown, 0 hidden) so that checkPhotoStatus and the next
			// onCreate restore it.
			mSharedPreferences.edit().putInt("setting_photoBar",
					!isVisible ? 1 : 0).commit();
			mBarWrap.setVisibility(!isVisible ? View.VISIBLE
					: View.INVISIBLE);
			mPageBtnWrap.setVisibility(isVisible ? View.INVISIBLE
					: View.VISIBLE);
		}

		public void iniBarAd() {
			if (barAd == 1) {
				mAd.setVisibility(View.VISIBLE);
				showBarAd();
			} else {
				mAd.setVisibility(View.GONE);
				// Without the bar ad the button row would sit on the screen bottom, so it gets a
				// bottom margin of 20 scaled by ViewUtil.getRealLength.
				LayoutParams layoutParams = mPageBtnWrap
						.getLayoutParams();
				((ViewGroup.MarginLayoutParams) layoutParams).setMargins(0, 0,
						0, ViewUtil.getRealLength((Activity) mContext,
								20));
				mPageBtnWrap.setLayoutParams(layoutParams);
			}
		}

		private void showBarAd() {
			if (barAd == 1) {
				Helper.log("showBarAd");
				try {
					// Any earlier ad fragment in the container is removed and replaced with a new
					// one of the type in "setting_adTypeBar", so each call reloads the ad.
					// commitAllowingStateLoss lets this run from handler callbacks after state is
					// saved without an IllegalStateException.
					FragmentManager fm = getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();

					Fragment oldDetail = fm.findFragmentById(R.id.page_ad);

					if (oldDetail != null) {
						ft.remove(oldDetail);
					}

					Fragment barAdFragment = null;
					int adType = mSharedPreferences.getInt(
							"setting_adTypeBar", 0);

					if (adType == Constants.AD_TYPE_GDT) {
						Helper.log("AD_TYPE_GDT");
						barAdFragment = AdGDTBarFragment.newInstance();
					} else if (adType == Constants.AD_TYPE_WEB) {
						barAdFragment = AdWebFragment
								.newInstance("http://adserver.example:832/action/pageAd.php?type=adBar");
					} else if (adType == Constants.AD_TYPE_BD) {
						Helper.log("AD_TYPE_BD");
						barAdFragment = AdBDBarFragment.newInstance();
					}

					ft.replace(R.id.page_ad, barAdFragment);
					
					ft.commitAllowingStateLoss();
				} catch (Exception e) {
					Helper.log(e.getMessage());
				}

			}
		}

		public void iniTitle() {
			Fragment fragment = mFragmentList.get(mCurrent);
			// Recommend pages get a fixed title and ad pages none. Photo pages get a 1-based count
			// such as "3/12", taken from getRealPosition.
			if (fragment instanceof RecommendFragment) {
				mBarTitle.setText("\ufffd\u01bc\ufffd\u037c\ufffd\ufffd");
			} else {

				if (fragment instanceof BaseAdFragment)
					mBarTitle.setText("");
				else
					mBarTitle.setText((mLoaderModel.getRealPosition() + 1)
							+ "/" + mLists.size());
			}
		}

		public void showShare(Context context) {
			final AlertDialog shareDialog = new AlertDialog.Builder(context)
					.create();
			// The custom layout is set after show(), once the dialog window exists. Only the
			// cancel button is wired here.
			shareDialog.show();

			shareDialog.getWindow().setContentView(R.layout.view_share);

			Button cancel = (Button) shareDialog.getWindow().findViewById(
					R.id.share_cancel);
			cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					shareDialog.cancel();
				}
			});
		}

		public void checkPhotoStatus() {
			// Recommend pages always show both bars, while other pages restore the stored bar
			// state. For example, a stored 1 calls toggleBar(false), which shows the bars and
			// stores 1 again.
			Fragment fragment = mFragmentList.get(mCurrent);
			if (fragment instanceof RecommendFragment) {
				mBarWrap.setVisibility(View.VISIBLE);
				mPageBtnWrap.setVisibility(View.VISIBLE);
			} else {
				toggleBar(mSharedPreferences.getInt("setting_photoBar",
						1) == 0);
			}

			// The bar ad reloads every barRefresh positions; with 3 that is positions 0, 3, 6 and
			// so on.
			if (mCurrent % barRefresh == 0)
				showBarAd();

			if (fragment instanceof PhotoFragment) {
				// The download, collect and goto album buttons are hidden on ad and recommend
				// pages and shown again here on photo pages.
				if (mBtnDownload.getVisibility() == View.INVISIBLE)
					mBtnDownload.setVisibility(View.VISIBLE);
				if (mBtnCollect.getVisibility() == View.INVISIBLE)
					mBtnCollect.setVisibility(View.VISIBLE);
				if (mGotoAlbum.getVisibility() == View.INVISIBLE)
					mGotoAlbum.setVisibility(View.VISIBLE);
				Photo photo = mLists.get(mLoaderModel
						.getRealPosition());
				try {
					// The button tags come from the database row with the same url: a non-empty
					// localUrl marks it downloaded and isCollected marks it collected. A query
					// error resets the button to off.
					Photo p = db.findFirst(Selector.from(Photo.class).where(
							"url", "=", photo.getUrl()));
					if (p != null && p.getLocalUrl() != null
							&& !p.getLocalUrl().equals("")) {
						mBtnDownload.setTag(true);
						mBtnDownload.setImageResource(R.drawable.ic_download_cur);
					} else {
						mBtnDownload.setTag(false);
						mBtnDownload.setImageResource(R.drawable.ic_download);
					}
				} catch (DbException e) {
					Helper.log(e.getMessage());

					mBtnDownload.setTag(false);
					mBtnDownload.setImageResource(R.drawable.ic_download);
				}

				try {
					Photo p = db.findFirst(Selector.from(Photo.class).where(
							"url", "=", photo.getUrl()));
					if (p != null && p.isCollected()) {
						mBtnCollect.setTag(true);
						mBtnCollect.setImageResource(R.drawable.ic_collect_cur);
					} else {
						mBtnCollect.setTag(false);
						mBtnCollect.setImageResource(R.drawable.ic_collect);
					}
				} catch (DbException e) {
					Helper.log(e.getMessage());

					mBtnCollect.setTag(false);
					mBtnCollect.setImageResource(R.drawable.ic_collect);
				}

			} else {
				mBtnDownload.setVisibility(View.INVISIBLE);
				mBtnCollect.setVisibility(View.INVISIBLE);
				mGotoAlbum.setVisibility(View.INVISIBLE);
			}
		}

		public void showTipDownload() {
			mTipDialog.setAutoHide(true);
			mTipDialog.setPicURL(R.drawable.ic_tip_download);
			mTipDialog.setTxtSource(R.string.tip_download);
			mTipDialog.show();
		}

		public void showTipCollected() {
			mTipDialog.setAutoHide(true);
			mTipDialog.setPicURL(R.drawable.ic_tip_collect);
			mTipDialog.setTxtSource(R.string.tip_collect);
			mTipDialog.show();
		}

		public void showTipCollectCancel() {
			mTipDialog.setAutoHide(true);
			mTipDialog.setPicURL(R.drawable.ic_tip_collect_cancel);
			mTipDialog.setTxtSource(R.string.tip_collect_cancel);
			mTipDialog.show();
		}

		public void showTipDownloading() {
			// The downloading tip does not hide by itself; it stays until the next tip reuses the
			// same dialog.
			mTipDialog.setAutoHide(false);
			mTipDialog.setPicURL(R.drawable.tipdialog_loading);
			mTipDialog.setTxtSource(R.string.tip_downloading);
			mTipDialog.show();
		}

		public void showTipDownloadError() {
			mTipDialog.setAutoHide(true);
			mTipDialog.setPicURL(R.drawable.tipdialog_alert);
			mTipDialog.setTxtSource(R.string.tip_downloaderror);
			mTipDialog.show();
		}

		@Override
		public void iniPage() {
			Helper.log("iniPage");
			showLoading();

			mLoaderModel.loadData();

			try {
				// Any exception from setAdapter is dropped, so the listener set-up below still
				// runs.
				mViewPager.setAdapter(mFragmentAdapter);
			} catch (Exception e) {
			}
			// Keeps up to three pages on each side of the current one alive.
			mViewPager.setOffscreenPageLimit(3);
			// Clearing first means each retry through iniPage leaves exactly one listener.
			mViewPager.clearOnPageChangeListeners();
			mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int arg0) {
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}

				@Override
				public void onPageSelected(int pos) {
					Message message = new Message();
					message.obj = pos;
					message.what = ON_CURRENT_CHANGE;
					mHandler.sendMessage(message);
				}
			});
			// loadData runs synchronously above, so mLists is already filled when LOAD_DATA_SUCCESS
			// builds the pages. With no photos (or a failed query) the failure view shows instead.
			mHandler.sendEmptyMessage(mLists.isEmpty() ? LoaderModel.LOAD_DATA_EXCEPTION : LoaderModel.LOAD_DATA_SUCCESS);
		}

	}

	/**
	 * The data side of the screen: it reads and writes Photo rows in db and maps between pager
	 * positions and mLists indexes.
	 */
	private class PageLoaderModel extends LoaderModel {
		public PageLoaderModel(Context context, HttpUtils http, Handler handler) {
			super(context, http, handler);

		}

		public void iniCurrent() {
			for (Photo oPhoto : mLists) {
				// Photos are matched by localUrl, and the pager position adds one ad page per
				// adFlag photos before it. For example, adFlag 5 and index 7 give 7 + 1 = 8. If
				// nothing matches, mCurrent keeps its value.
				if (oPhoto.getLocalUrl().equals(mPhoto.getLocalUrl())) {
					mCurrent = mLists.indexOf(oPhoto);
					mCurrent += Math.floor(mCurrent / (double) adFlag);
					break;
				}
			}

		}

		public void loadData() {
			List<Photo> lists = new ArrayList<Photo>();

			try {
				db.createTableIfNotExist(Photo.class);

				// Selects only rows with a non-empty localUrl, ordered by date. On a DbException,
				// lists stays empty and iniPage shows the failure view.
				lists = db.findAll(Selector.from(Photo.class).where(
						"localUrl", "!=", "").orderBy("date"));
				Helper.log("getDataFromDB and size:" + lists.size());
			} catch (DbException e) {
				e.printStackTrace();
			}

			mLists.clear();
			mLists.addAll(lists);
		}

		public void addToList(List<Photo> list) {
			// Appends each photo whose id is not yet in mLists, keeping the existing order.
			for (Photo oItem : list) {
				boolean contains = false;
				for (Photo iItem : mLists) {
					if (iItem.getId() == oItem.getId()) {
						contains = true;
						break;
					}
				}
				if (!contains)
					mLists.add(oItem);
			}

			Helper.log("mListSize:" + mLists.size());

		}

		public void addToDownload(Photo photo) {
			try {
				db.createTableIfNotExist(Photo.class);

				// Looks up the row by url. An existing row gets only its localUrl updated, so its
				// collected flag stays; otherwise the whole photo is inserted.
				Photo p = db.findFirst(Selector.from(Photo.class).where(
						"url", "=", photo.getUrl()));

				if (p != null) {
					p.setLocalUrl(photo.getLocalUrl());
					db.saveOrUpdate(p);
				} else {
					db.save(photo);
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
		}

		public void addToCollect(Photo photo) {
			try {
				db.createTableIfNotExist(Photo.class);

				Photo p = db.findFirst(Selector.from(Photo.class).where(
						"url", "=", photo.getUrl()));

				if (p != null) {
					p.setCollected(photo.isCollected());
					db.saveOrUpdate(p);
				} else {
					db.save(photo);
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
		}

		public int getRealPosition() {
			// The inverse of iniCurrent: each block of adFlag photos plus one ad spans adFlag + 1
			// positions. With adFlag 5, position 8 gives 8 - 1 = 7 and position 6 gives 5.
			// Position 5, the ad, also gives 5, which is why onDownLoadClick and checkPhotoStatus
			// check the page type first.
			return mCurrent - (int) Math.floor(mCurrent / (double) (adFlag + 1));
		}

		public void addFragment() {
			mFragmentList.clear();
			for (int i = 0; i < mLists.size(); i++) {
				Photo photo = mLists.get(i);
				PhotoFragment photoFragment = PhotoFragment.newInstance(photo);
				mFragmentList.add(photoFragment);

				// Adds an ad page after every adFlag-th photo, of the type in
				// "setting_adTypePage". For example, adFlag 5 puts ads after photos 4 and 9, at
				// positions 5 and 11.
				if ((i + 1) % adFlag == 0 && i > 0) {
					Fragment adFragment = null;
					int adType = mSharedPreferences.getInt(
							"setting_adTypePage", 0);

					if (adType == Constants.AD_TYPE_GDT) {
						Helper.log("AD_TYPE_GDT");
						adFragment = AdGDTPageFragment
								.newInstance();
					} else if (adType == Constants.AD_TYPE_WEB) {
						adFragment = AdWebFragment.newInstance("http://adserver.example:832/action/pageAd.php?type=adPage");
					} else if (adType == Constants.AD_TYPE_BD) {
						adFragment = AdBDPageFragment.newInstance();
					}

					mFragmentList.add(adFragment);
				}
			}

		}

		/**
		 * Any existing file at the path is deleted first, then the image is written as JPEG at
		 * quality 90. A write failure shows the download error tip and returns false.
		 */
		public boolean saveBitmap(Bitmap bitmap, String url) {
			File f = new File(url);
			Helper.log(f);
			if (f.exists()) {
				f.delete();
			}
			try (FileOutputStream out = new FileOutputStream(f)) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.flush();
			} catch (Exception e) {
				mViewModel.showTipDownloadError();
				Helper.log(e.getMessage());
				return false;
			}
			return true;
		}
	}

	@Override
	public void onBackPressed() {
		// Returns the same result as the back button in the title bar.
		Intent i = new Intent();
		i.putExtra("isDataChange", isDataChange);
		this.setResult(DownloadActivity.REQUEST_ISDATACHANGE, i);

		finish();
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports the screen session to the Umeng analytics agent; onPause ends it.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
