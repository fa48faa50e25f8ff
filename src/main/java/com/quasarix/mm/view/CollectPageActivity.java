/*
 * Shows the user's collected photos in a swipeable pager that opens at the photo passed in the
 * intent, with an ad page inserted after every adFlag photos. onCreate reads settings and builds
 * the loader and view helpers, then either asks about mobile data or posts ON_CREATE_VIEW. iniPage
 * reads the collected photos from the database into mLists and posts LOAD_DATA_SUCCESS or
 * LOAD_DATA_EXCEPTION to mHandler, which builds the fragments and refreshes the bars. Page swipes
 * arrive as ON_CURRENT_CHANGE and update mCurrent, the nav strip, the title and the buttons.
 * Collect and download taps write to the database, and isDataChange is returned to the caller.
 */
package com.quasarix.mm.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
 * Taps on photo pages and on recommend pages both reach toggleBar through the two Callbacks
 * interfaces this activity implements.
 */
public class CollectPageActivity extends BaseActivity implements PhotoFragment.Callbacks, RecommendFragment.Callbacks {
    /**
     * Message code posted by the pager listener in iniPage, with the new page index boxed in obj.
     */
    public static final int ON_CURRENT_CHANGE = 11;
    /**
     * Message code that starts loading through iniPage, posted from onCreate or from the wifi
     * dialog's confirm button.
     */
    public static final int ON_CREATE_VIEW = 12;
    /**
     * Result extra key read by the caller when this activity finishes.
     */
    public static final String ISDATACHANGE = "isDataChange";
    private Activity mContext;
    private SharedPreferences mSharedPreferences;
    private View mView;
    /**
     * Index into the pager, counting ad pages, so it is not an index into mLists; getRealPosition
     * converts it.
     */
    private int mCurrent = 0;
    /**
     * Collected photos in database date order, filled by loadData and rebuilt on each iniPage.
     */
    private List<Photo> mLists = new ArrayList<Photo>();
    /**
     * One fragment per pager page, including ad pages; the adapter is built over this same list,
     * so it must be changed only together with notifyDataSetChanged.
     */
    private List<Fragment> mFragmentList = new ArrayList<Fragment>();
    private FragmentAdapter mFragmentAdapter;
    private PageViewModel mViewModel;
    private PageLoaderModel mLoaderModel;
    /**
     * Set on any collect tap, even one that is later undone, and reported back in onFinish and
     * onBackPressed.
     */
    private boolean isDataChange = false;
    /**
     * Photos per ad page, from setting_adFlag with default 5; used both to insert ads and to map
     * positions.
     */
    private int adFlag;
    /**
     * Bar visibility read once in onCreate (1 shows the bars); toggleBar later updates the stored
     * preference, not this field.
     */
    private int photoBar;
    /**
     * When 1, the bottom bar ad is shown; otherwise its container is hidden.
     */
    private int barAd;
    /**
     * The bar ad is rebuilt whenever mCurrent is a multiple of this value.
     */
    private int barRefresh;
    /**
     * Photo to open at, matched by URL in iniCurrent.
     */
    private Photo mPhoto;

    @ViewInject(R.id.title_title)
    private TextView mBarTitle;
    @ViewInject(R.id.title_gotoAlbum)
    private TextView mGotoAlbum;
    @ViewInject(R.id.page_nav)
    private LinearLayout mNav;
    @ViewInject(R.id.title_right)
    private LinearLayout mBarShare;
    @ViewInject(R.id.page_ad)
    private FrameLayout mAd;
    @ViewInject(R.id.page_download)
    private ImageView mBtnDownload;
    @ViewInject(R.id.page_collect)
    private ImageView mBtnCollect;
    @ViewInject(R.id.page_btn_warp)
    private LinearLayout mPageBtnWrap;
    @ViewInject(R.id.title_wrap)
    private View mBarWrap;
    @ViewInject(R.id.page_viewpager)
    private PhotoViewPager mViewPager;

    /**
     * All page events arrive through this handler on the main thread. LOAD_DATA_SUCCESS means the
     * data is loaded, LOAD_DATA_EXCEPTION means it failed, ON_CURRENT_CHANGE carries the new pager
     * index in obj, and ON_CREATE_VIEW starts loading.
     */
    Handler mHandler = new Handler() {
        // Each step here runs on the main thread, so views may be touched directly.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case LoaderModel.LOAD_DATA_SUCCESS:
                    // addFragment must run first, because iniNav, iniTitle and checkPhotoStatus
                    // index mFragmentList with mCurrent.
                    mLoaderModel.addFragment();
                    mViewModel.showPageContent();
                    mViewModel.setHasData(true);
                    mViewModel.showBar();
                    mViewModel.iniNav();
                    mViewModel.iniTitle();
                    // Moves mCurrent to the pager index of the photo passed in, before the pager
                    // is told to show it.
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
                case ON_CURRENT_CHANGE:
                    // The index was boxed as an Integer in onPageSelected.
                    mCurrent = (Integer) msg.obj;
                    mViewModel.iniNav();
                    mViewModel.iniTitle();
                    mViewModel.checkPhotoStatus();
                    break;
                case ON_CREATE_VIEW:
                    // Starts loading; the same call is used for the retry taps on the failure and
                    // wifi views.
                    mViewModel.iniPage();
            }
        }
    };

    @OnClick(R.id.title_back)
    public void onFinish(View v) {
        // The result tells the caller whether any collect flag was changed here, so it can reload
        // its own list.
        Intent i = new Intent();
        i.putExtra(ISDATACHANGE, isDataChange);
        // The same result is set in onBackPressed, so both ways out report the flag.
        setResult(CollectActivity.REQUEST_ISDATACHANGE, i);
        finish();
    }

    @OnClick(R.id.title_gotoAlbum)
    public void onGotoAlbum(View v) {
        // Only the album id is copied into the new Album; PageActivity gets no other album fields
        // from here.
        Photo photo = mLists.get(mLoaderModel.getRealPosition());
        Intent i = new Intent(mContext, PageActivity.class);
        Album album = new Album();
        album.setId(photo.getAlbumId());
        i.putExtra("albumObject", album);
        mContext.startActivity(i);
    }

    @OnClick(R.id.title_right)
    public void onShareClick(View v) {
        mViewModel.showShare(mContext);
    }

    @OnClick(R.id.page_collect)
    public void onCollectLoadClick(View v) {
        // A button with no tag yet is treated as not collected.
        if (v.getTag() == null) {
            v.setTag(false);
        }
        boolean flag = (Boolean) v.getTag();
        // The tag holds the current collected state, and each tap flips it, stores the photo
        // through addToCollect and swaps the icon.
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
        // A button with no tag yet is treated as not downloaded.
        if (v.getTag() == null) {
            v.setTag(false);
        }
        boolean flag = (Boolean) v.getTag();

        // A photo already saved locally only shows the done tip; nothing is fetched again.
        if (flag) {
            mViewModel.showTipDownload();
        } else {
            // Ad and recommend pages have no photo, so a tap there does nothing.
            Fragment fragment = mFragmentList.get(mCurrent);

            if (fragment instanceof PhotoFragment) {
                final Photo photo = mLists.get(mLoaderModel.getRealPosition());
                String url = photo.getUrl();
                ImageLoader.getInstance().loadImage(url, new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        mViewModel.showTipDownloading();
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {

                        // The user may have swiped away while loading, so the error tip shows only
                        // if the current page still shows this URL.
                        if (mFragmentList.get(mCurrent) instanceof PhotoFragment) {

                            if (imageUri.equals(mLists.get(mLoaderModel.getRealPosition()).getUrl())) {

                                mViewModel.showTipDownloadError();
                            }
                        }
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        // The file name joins the album id and the last URL path segment; for
                        // album 7 and a URL ending in /123.jpg it is 7_123.jpg.
                        String[] strarray = photo.getUrl().split("/");
                        String fileName = photo.getAlbumId() + "_" + strarray[strarray.length - 1];
                        File file = Helper.getDownloadPath(mContext);
                        String url = file.getPath() + "/" + fileName;
                        // The file is saved and recorded even if the user has left the page. Only
                        // the button state below depends on which page is current. A file that
                        // could not be written is not recorded.
                        if (!mLoaderModel.saveBitmap(loadedImage, url)) {
                            return;
                        }
                        photo.setLocalUrl(url);
                        mLoaderModel.addToDownload(photo);

                        // As in onLoadingFailed, the button changes only if the page still shows
                        // the image that finished.
                        if (mFragmentList.get(mCurrent) instanceof PhotoFragment) {
                            if (imageUri.equals(mLists.get(mLoaderModel.getRealPosition()).getUrl())) {
                                mViewModel.showTipDownload();
                                mBtnDownload.setImageResource(R.drawable.ic_download_cur);
                                mBtnDownload.setTag(true);
                            }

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
        // Full screen is set before setContentView so the layout is laid out without the status
        // bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_page_static);
        // Fills the @ViewInject fields and binds the @OnClick methods, so no view field may be
        // used before this call.
        ViewUtils.inject(this);
        mSharedPreferences = getSharedPreferences("setting", Activity.MODE_PRIVATE);
        // Stored settings with their defaults: ad every 5 photos, bar ad on, bar ad rebuilt every
        // 3 pages, bars shown.
        adFlag = mSharedPreferences.getInt("setting_adFlag", 5);
        barAd = mSharedPreferences.getInt("setting_barAd", 1);
        barRefresh = mSharedPreferences.getInt("setting_barRefresh", 3);
        photoBar = mSharedPreferences.getInt("setting_photoBar", 1);
        mPhoto = (Photo) getIntent().getSerializableExtra("photo");
        // mContext must be set before the two helpers are built, because both receive it.
        mContext = this;
        // http and db are inherited; the loader posts its results to mHandler.
        mLoaderModel = new PageLoaderModel(mContext, http, mHandler);
        mView = getWindow().getDecorView().findViewById(android.R.id.content);
        mViewModel = new PageViewModel(mContext, mView);
        mFragmentAdapter = new FragmentAdapter(getSupportFragmentManager(), mFragmentList);

        // When Helper.is3G reports true and the user has not allowed downloads off wifi, loading
        // waits for the dialog; otherwise it starts at once.
        if (Helper.is3G(mContext) && !getSharedPreferences("setting", Activity.MODE_PRIVATE).getBoolean("setting_wifi_down", false)) {
            mViewModel.showWifiDialog();
        } else {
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

    private class PageLoaderModel extends LoaderModel {

        public PageLoaderModel(Context context, HttpUtils http, Handler handler) {
            super(context, http, handler);
        }

        /**
         * Scans mLists for the photo passed in and turns its list index into a pager index by
         * adding the ads before it; with adFlag 5, list index 7 gives 7 + floor(7/5) = 8. If no
         * URL matches, mCurrent is left as it was.
         */
        public void iniCurrent() {
            for (Photo oPhoto : mLists) {
                if (oPhoto.getUrl().equals(mPhoto.getUrl())) {
                    mCurrent = mLists.indexOf(oPhoto);
                    mCurrent += Math.floor((double) mCurrent / adFlag);
                    break;
                }
            }
        }

        /**
         * Reads only rows flagged as collected, oldest date first. A database error leaves the
         * list empty, and iniPage then reports failure.
         */
        public void loadData() {
            List<Photo> lists = new ArrayList<Photo>();

            try {
                db.createTableIfNotExist(Photo.class);
                lists = db.findAll(Selector.from(Photo.class).where("isCollected", "=", true).orderBy("date"));
                Helper.log("getDataFromDB and size:" + lists.size());
            } catch (DbException e) {
                e.printStackTrace();
            }

            mLists.clear();
            mLists.addAll(lists);
        }


        /**
         * Appends only photos whose id is not already in mLists, keeping the existing order; each
         * new item is checked against the whole list.
         */
        public void addToList(List<Photo> list) {
            for (Photo oItem : list) {
                boolean contains = false;
                for (Photo iItem : mLists) {
                    if (iItem.getId() == oItem.getId()) {
                        contains = true;
                        break;
                    }
                }
                if (!contains) {
                    mLists.add(oItem);
                }

            }
            Helper.log("mListSize:" + mLists.size());

        }

        /**
         * Matches by URL: an existing row gets only its local path updated and keeps its other
         * fields, while a new photo is saved whole.
         */
        public void addToDownload(Photo photo) {
            try {
                db.createTableIfNotExist(Photo.class);
                Photo p = db.findFirst(Selector.from(Photo.class).where("url", "=", photo.getUrl()));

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

        /**
         * Matches by URL like addToDownload, but copies only the collected flag onto an existing
         * row.
         */
        public void addToCollect(Photo photo) {
            try {
                db.createTableIfNotExist(Photo.class);
                Photo p = db.findFirst(Selector.from(Photo.class).where("url", "=", photo.getUrl()));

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

        /**
         * Inverse of the mapping in iniCurrent: each group of adFlag photos plus one ad takes
         * adFlag + 1 pages. With adFlag 5, pager index 8 gives 8 - floor(8/6) = 7. It is used only
         * on photo pages, since an ad page has no list index.
         */
        public int getRealPosition() {
            return mCurrent - (int) Math.floor((double) mCurrent / (adFlag + 1));
        }

        /**
         * Rebuilds the page list from mLists, adding an ad page after each full group of adFlag
         * photos. With 12 photos and adFlag 5 the order is five photos, an ad, five photos, an ad,
         * then two photos: 14 pages.
         */
        public void addFragment() {
            mFragmentList.clear();
            Photo photo;
            Fragment adFragment;
            PhotoFragment photoFragment;

            for (int i = 0; i < mLists.size(); i++) {
                photo = mLists.get(i);
                photoFragment = PhotoFragment.newInstance(photo);
                mFragmentList.add(photoFragment);

                if ((i + 1) % adFlag == 0 && i > 0) {
                    adFragment = null;
                    // The ad kind is read from settings each time an ad page is built, so one pass
                    // always uses a single kind unless the setting changes in between.
                    int adType = mSharedPreferences.getInt("setting_adTypePage", 0);

                    if (adType == Constants.AD_TYPE_GDT) {
                        Helper.log("AD_TYPE_GDT");
                        adFragment = AdGDTPageFragment.newInstance();
                    } else if (adType == Constants.AD_TYPE_WEB) {
                        adFragment = AdWebFragment.newInstance("http://ads.example:832/action/pageAd.php?type=adPage");
                    } else if (adType == Constants.AD_TYPE_BD) {
                        adFragment = AdBDPageFragment.newInstance();
                    }

                    mFragmentList.add(adFragment);
                }
            }
        }

        /**
         * Any existing file at the path is deleted before the bitmap is written as JPEG at quality
         * 90. A write failure shows the error tip and returns false, so the caller records nothing.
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

    private class PageViewModel extends ViewModel {
        private Context mContext;

        /**
         * mViewFailure and mViewWifi come from ViewModel; tapping either one reloads the page.
         */
        public PageViewModel(Context context, View rootView) {
            super(context, rootView);
            mContext = context;

            mViewFailure.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    iniPage();
                }
            });

            mViewWifi.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    iniPage();
                }
            });
        }

        /**
         * The title's album link, nav strip and button row are made visible first; photoBar then
         * decides whether the top bar and button row stay shown.
         */
        public void showBar() {
            mGotoAlbum.setVisibility(View.VISIBLE);
            mNav.setVisibility(View.VISIBLE);
            mPageBtnWrap.setVisibility(View.VISIBLE);

            if (photoBar == 1) {
                mBarWrap.setVisibility(View.VISIBLE);
                mPageBtnWrap.setVisibility(View.VISIBLE);
            } else {
                mBarWrap.setVisibility(View.INVISIBLE);
                mPageBtnWrap.setVisibility(View.INVISIBLE);
            }

        }

        /**
         * Draws one equal-width segment per page, ad pages included, and colors every segment up
         * to and including the current one, so the strip acts as a progress bar; with 14 pages and
         * mCurrent 2, three are colored.
         */
        public void iniNav() {
            mNav.removeAllViews();
            for (int i = 0; i < mFragmentList.size(); i++) {
                View v = new View(mContext);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                params.weight = 1;
                v.setLayoutParams(params);
                if (i <= mCurrent) {
                    v.setBackgroundColor(getResources().getColor(R.color.page_nav_cur));
                } else {
                    v.setBackgroundColor(getResources().getColor(R.color.page_nav_background));
                }
                mNav.addView(v);

            }
        }

        /**
         * Passing the current visibility makes the call flip it: a visible row is hidden and an
         * invisible one is shown.
         */
        public void toggleBar() {
            toggleBar(mPageBtnWrap.getVisibility() == View.VISIBLE);
        }

        /**
         * The argument means the bars are visible now. The stored setting_photoBar keeps the new
         * state, and checkPhotoStatus reapplies it on every later page change.
         */
        public void toggleBar(boolean isVisibility) {
            mSharedPreferences.edit().putInt("setting_photoBar", isVisibility ? 0 : 1).commit();
            mBarWrap.setVisibility(isVisibility ? View.INVISIBLE : View.VISIBLE);
            mPageBtnWrap.setVisibility(isVisibility ? View.INVISIBLE : View.VISIBLE);
        }

        /**
         * 广告开关控制
         */
        public void iniBarAd() {
            // When the ad is off, the button row gets a bottom margin of 20 scaled by
            // ViewUtil.getRealLength in place of the ad's space; the cast requires the row's
            // layout params to support margins.
            if (barAd == 1) {
                mAd.setVisibility(View.VISIBLE);
                showBarAd();
            } else {
                mAd.setVisibility(View.GONE);
                ViewGroup.LayoutParams layoutParams = mPageBtnWrap.getLayoutParams();
                ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(0, 0, 0, ViewUtil.getRealLength((Activity) mContext, 20));
                mPageBtnWrap.setLayoutParams(layoutParams);
            }
        }

        /**
         * Bar 广告
         */
        private void showBarAd() {

            if (barAd == 1) {
                Helper.log("showBarAd");
                try {
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();

                    // Any fragment already in the ad container is removed before the new one
                    // replaces it, so a refresh swaps the ad.
                    Fragment oldDetail = fm.findFragmentById(R.id.page_ad);

                    if (oldDetail != null) {
                        ft.remove(oldDetail);
                    }

                    Fragment barAdFragment = null;
                    int adType = mSharedPreferences.getInt("setting_adTypeBar", 0);

                    if (adType == Constants.AD_TYPE_GDT) {
                        Helper.log("AD_TYPE_GDT");
                        barAdFragment = AdGDTBarFragment.newInstance();
                    } else if (adType == Constants.AD_TYPE_WEB) {
                        barAdFragment = AdWebFragment.newInstance("http://ads.example:832/action/pageAd.php?type=adBar");
                    } else if (adType == Constants.AD_TYPE_BD) {
                        Helper.log("AD_TYPE_BD");
                        barAdFragment = AdBDBarFragment.newInstance();
                    }

                    ft.replace(R.id.page_ad, barAdFragment);
                    // commitAllowingStateLoss does not throw if the activity state is already
                    // saved, which matters because this also runs from page changes.
                    ft.commitAllowingStateLoss();
                } catch (Exception e) {
                    Helper.log(e.getMessage());
                }


            }
        }

        public void iniTitle() {
            // The title depends on the page kind: recommend pages show a fixed title, ads show
            // none, and photos show their place in mLists, so real position 4 of 12 shows 5/12.
            Fragment fragment = mFragmentList.get(mCurrent);
            if (fragment instanceof RecommendFragment) {
                mBarTitle.setText("\ufffd\u01bc\ufffd\u037c\ufffd\ufffd");
            } else if (fragment instanceof BaseAdFragment) {
                mBarTitle.setText("");
            } else {
                mBarTitle.setText((mLoaderModel.getRealPosition() + 1) + "/" + mLists.size());
            }

        }

        /**
         * A plain dialog whose content is the share layout; in this code only its cancel button
         * has a listener.
         */
        public void showShare(Context context) {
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
         * 更新底部按钮状态
         */
        public void checkPhotoStatus() {
            // Recommend pages always show both bars; other pages restore the state saved in
            // setting_photoBar.
            Fragment fragment = mFragmentList.get(mCurrent);
            if (fragment instanceof RecommendFragment) {
                mBarWrap.setVisibility(View.VISIBLE);
                mPageBtnWrap.setVisibility(View.VISIBLE);
            } else {
                toggleBar(mSharedPreferences.getInt("setting_photoBar", 1) == 0);
            }

            // With barRefresh 3 the bar ad is rebuilt on pages 0, 3, 6 and so on, counting ad
            // pages.
            if (mCurrent % barRefresh == 0) {
                showBarAd();
            }

            if (fragment instanceof PhotoFragment) {

                if (mBtnDownload.getVisibility() == View.INVISIBLE) {
                    mBtnDownload.setVisibility(View.VISIBLE);
                }

                if (mBtnCollect.getVisibility() == View.INVISIBLE) {
                    mBtnCollect.setVisibility(View.VISIBLE);
                }

                if (mGotoAlbum.getVisibility() == View.INVISIBLE) {
                    mGotoAlbum.setVisibility(View.VISIBLE);
                }


                // Button state is read again from the database on each page change; an empty or
                // null local path means not downloaded.
                Photo photo = mLists.get(mLoaderModel.getRealPosition());


                try {
                    Photo p = db.findFirst(Selector.from(Photo.class).where("url", "=", photo.getUrl()));

                    if (p != null && p.getLocalUrl() != null && !p.getLocalUrl().equals("")) {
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
                    // The same URL lookup is repeated for the collected flag, and a missing row
                    // means not collected.
                    Photo p = db.findFirst(Selector.from(Photo.class).where("url", "=", photo.getUrl()));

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
                // Non-photo pages hide the photo-only controls; INVISIBLE keeps their space in the
                // layout.
                mBtnDownload.setVisibility(View.INVISIBLE);
                mBtnCollect.setVisibility(View.INVISIBLE);
                mGotoAlbum.setVisibility(View.INVISIBLE);
            }
        }

        public void showWifiDialog() {
            // The dialog reuses the generic alert layout with its title hidden.
            final AlertDialog wifiDialog = new AlertDialog.Builder(mContext).create();
            wifiDialog.show();
            wifiDialog.getWindow().setContentView(R.layout.view_alertdialog);
            Button cancel = (Button) wifiDialog.getWindow()
                    .findViewById(R.id.btn_neg);
            Button confirm = (Button) wifiDialog.getWindow()
                    .findViewById(R.id.btn_pos);
            TextView title = (TextView) wifiDialog.getWindow().findViewById(R.id.txt_title);
            title.setVisibility(View.GONE);
            TextView tip = (TextView) wifiDialog.getWindow().findViewById(R.id.txt_msg);
            cancel.setText(R.string.cancel);
            tip.setPadding(0, 30, 0, 30);
            tip.setText(R.string.page_wifi_alert);
            confirm.setText(R.string.proceed);

            // Back and outside touches cannot close the dialog, so only its two buttons can.
            wifiDialog.setCancelable(false);

            cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    wifiDialog.cancel();
                }
            });

            confirm.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mHandler.sendEmptyMessage(ON_CREATE_VIEW);
                    // dismiss is used instead of cancel so the cancel listener, which would finish
                    // the activity, does not fire.
                    wifiDialog.dismiss();
                }

            });

            // Cancelling, which only the cancel button can do here, closes the activity because
            // nothing has been loaded.
            wifiDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
        }

        /**
         * Each tip reconfigures the one shared mTipDialog before showing it.
         */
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

        /**
         * This tip is not set to auto-hide; the completion or error callbacks then reconfigure the
         * same dialog.
         */
        public void showTipDownloading() {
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
            // Loading is synchronous. LOAD_DATA_SUCCESS then builds the pages and sets the current
            // position.
            mViewModel.showLoading();
            mLoaderModel.loadData();
            try {
                mViewPager.setAdapter(mFragmentAdapter);
            } catch (Exception e) {
            }
            // Keeps three pages on each side of the current one alive while swiping.
            mViewPager.setOffscreenPageLimit(3);
            // Clearing first stops retries from stacking extra listeners that would each post a
            // page change.
            mViewPager.clearOnPageChangeListeners();
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int pos) {
                    // The listener only posts a message, so all page-change work runs in one
                    // place, in handleMessage.
                    Message message = new Message();
                    message.obj = pos;
                    message.what = ON_CURRENT_CHANGE;
                    mHandler.sendMessage(message);

                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }

            });

            // With no photos there is no page to show, so the failure view offers a retry.
            mHandler.sendEmptyMessage(mLists.isEmpty() ? LoaderModel.LOAD_DATA_EXCEPTION : LoaderModel.LOAD_DATA_SUCCESS);
        }

    }

    @Override
    public void onBackPressed() {
        // Sets the same result as onFinish before the activity closes.
        Intent i = new Intent();
        i.putExtra(ISDATACHANGE, isDataChange);
        setResult(CollectActivity.REQUEST_ISDATACHANGE, i);
        finish();
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the analytics call in onPause so each visible session is counted.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
