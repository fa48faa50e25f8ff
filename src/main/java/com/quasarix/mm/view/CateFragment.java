/*
 * Shows one category's albums in a pull-to-refresh list with a swipeable focus header, filling it
 * first from the local database and then from the network. Each lifecycle step, list gesture and
 * loader result becomes a message on mHandler, and its switch drives two inner helpers.
 * CateLoaderModel fetches, deduplicates and stores Album pages; CateViewModel updates the list,
 * header, dot row and pull indicators. Both helpers read and write the fragment's fields directly,
 * so mLists, mPageIndex, mfocusFragments and mHttpHandler are shared state. onCreate must run
 * before onCreateView, which builds the helpers and then posts ON_CREATE_VIEW to start loading,
 * and load-more gestures may also show an interstitial ad limited by an interval kept in shared
 * preferences.
 */
package com.quasarix.mm.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.baidu.mobads.AdSize;
import com.baidu.mobads.InterstitialAd;
import com.baidu.mobads.InterstitialAdListener;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.HttpHandler;
import com.quasarix.mm.BaseFragment;
import com.quasarix.mm.R;
import com.quasarix.mm.adapter.FragmentAdapter;
import com.quasarix.mm.adapter.ListAdapter;
import com.quasarix.mm.model.Album;
import com.quasarix.mm.model.Constants;
import com.quasarix.mm.model.LoaderModel;
import com.quasarix.mm.model.ViewModel;
import com.quasarix.mm.utils.Helper;
import com.quasarix.mm.utils.ViewUtil;
import com.quasarix.mm.widget.XListView;
import com.qq.e.ads.interstitial.AbstractInterstitialADListener;
import com.qq.e.ads.interstitial.InterstitialAD;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements the list listener itself: onRefresh and onLoadMore only post messages, so all loading
 * logic stays in mHandler.
 */
public class CateFragment extends BaseFragment implements XListView.IXListViewListener {
    /**
     * Message codes for mHandler. They share one switch with LoaderModel's result codes, so the
     * compiler rejects any value that collides with one of those.
     */
    private final static int ON_CREATE_VIEW = 9;
    private final static int LOAD_INIT = 10;
    private final static int LOAD_REFRESH = 11;
    private final static int LOAD_MORE = 12;
    private final static int LOAD_FOCUS = 13;
    private final static int LOAD_FOCUS_SUCCESS = 14;
    private final static int ON_FOCUS_CHANGE = 2;

    private XListView mListView;
    private CateViewModel mViewModel;
    private CateLoaderModel mLoaderModel;
    private ListAdapter mAdapter;
    private HttpHandler mHttpHandler;

    private int mId;
    /**
     * Rows per page, used both as the pageNo query value and as the database limit; page n starts
     * at row 20 * n, so page 2 starts at row 40.
     */
    private int mPageSize = 20;
    /**
     * Next page to request. A refresh success resets it to 0 and every other list success adds
     * one, so it tracks how many pages have been appended.
     */
    private int mPageIndex = 0;
    /**
     * Index of the selected focus page, kept so a rebuilt pager and dot row reopen on the same
     * page.
     */
    private int mFocusCurrent = 0;

    private RelativeLayout mFocusView;
    private ViewPager mFocusViewPager;
    private FragmentAdapter mfocusAdapter;

    private InterstitialAd mBDad;
    private InterstitialAD mGDTad;

    private XListView.IXListViewListener mListViewListener;

    private View mView;

    private SharedPreferences mSharedPreferences;
    private long indexAdShowLastTime;
    private int indexAd;//是否开启首页插屏，0为不开启，1为开启
    private int indexAdTime;//首页插屏时间间隔，当前时间-上次展示时间>间隔，就弹出
    private int indexAdType;//首页插屏广告类型，0代表广点通广告，1代表百度广告

    /**
     * Backing list shared with mAdapter; it is only changed in place and never reassigned, so the
     * adapter keeps seeing the same list.
     */
    private List<Album> mLists = new ArrayList<Album>();
    /**
     * One FocusItemFragment per focus album, rebuilt whole by addToFocus and paged by
     * mFocusViewPager.
     */
    private List<Fragment> mfocusFragments = new ArrayList<Fragment>();
    private FragmentManager mChildFragmentManager;

    /**
     * The id goes into the arguments bundle because onCreate reads it from there; a fragment built
     * with the bare constructor has no arguments to read.
     */
    public static CateFragment newInstance(int id) {
        Bundle args = new Bundle();
        args.putInt("id", id);
        CateFragment fragment = new CateFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mId = getArguments().getInt("id");
        mAdapter = new ListAdapter(getActivity(), mLists);
        // Interstitial settings come from the setting preferences, with defaults of off, 240
        // minutes between shows and type 0.
        mSharedPreferences = getActivity().getSharedPreferences("setting", Context.MODE_PRIVATE);
        indexAd = mSharedPreferences.getInt("setting_indexAd", 0);
        indexAdShowLastTime = mSharedPreferences.getLong("setting_indexAdShowLastTime", 0);
        indexAdTime = mSharedPreferences.getInt("setting_indexAdTime", 240);
        indexAdType = mSharedPreferences.getInt("setting_indexAdType", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Helper.log(mId + " onCreateView");

        mView = inflater.inflate(R.layout.fragmen_list, container, false);
        mListView = (XListView) mView.findViewById(R.id.listView);

        // Stored so CateViewModel can register this fragment on the list in iniPage.
        mListViewListener = this;
        // Both helpers are rebuilt on every view creation so they hold the new view; http is
        // inherited from BaseFragment.
        mLoaderModel = new CateLoaderModel(getActivity(), http, mHandler);
        mViewModel = new CateViewModel(getActivity(), mView);

        // Posting instead of calling iniPage directly lets onCreateView return the view first;
        // iniPage then runs on a later pass of the handler's queue.
        mHandler.sendEmptyMessage(ON_CREATE_VIEW);

        return mView;
    }

    @Override
    public void onRefresh() {
        mHandler.sendEmptyMessage(LOAD_REFRESH);
    }

    @Override
    public void onLoadMore() {
        mHandler.sendEmptyMessage(LOAD_MORE);
    }

    public int getMId() {
        return mId;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the stored refresh or load-more request can be cancelled here. Init requests are
        // not tracked.
        if (mHttpHandler != null) {
            mHttpHandler.cancel();
        }

        // Ad teardown runs inside try blocks so a failing destroy cannot interrupt fragment
        // destruction.
        if (mBDad != null) {
            try {
                mBDad.destroy();
                mBDad = null;
            } catch (Exception e) {
            }
        }

        if (mGDTad != null) {
            try {
                mGDTad.destory();
                mGDTad = null;
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Page statistics start here and end in onPause, so each visible period is counted once.
        MobclickAgent.onPageStart("CateFragment"); // 统计页面
    }

    @Override
    public void onPause() {
        super.onPause();

        MobclickAgent.onPageEnd("CateFragment");
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Sets Fragment's private mChildFragmentManager to null through reflection after
        // detaching, so iniFoucsTab's next getChildFragmentManager call does not find the old
        // manager in that field. A missing or inaccessible field is rethrown as a
        // RuntimeException.
        try {
            Field childFragmentManager =
                    Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Single dispatcher for all work: the fragment's own codes and the loader's result codes both
     * arrive here, so list state changes happen in one place and in message order.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case ON_CREATE_VIEW:
                    mViewModel.iniPage();
                    Helper.log(mId + " CateFragment ON_CREATE_VIEW");
                    break;
                case LOAD_REFRESH:
                    Helper.log("LOAD_REFRESH");
                    // Cancelling the stored request first means only the newest refresh or
                    // load-more delivers results; stopLoadMore then clears any load-more footer
                    // the refresh has replaced.
                    if (mHttpHandler != null) {
                        mHttpHandler.cancel();
                    }
                    mViewModel.stopLoadMore();
                    // Refresh always asks for page 0, whatever mPageIndex holds.
                    mHttpHandler = mLoaderModel.LoadData(
                            msg.what,
                            "http://api.example/action/iso_action.php?action=list&id="
                                    + mId + "&pageNo=" + mPageSize + "&page=0",
                            LoaderModel.LOAD_DATA_NONE, Album.class);

                    break;
                case LOAD_MORE:
                    // Every load-more gesture may show an interstitial; showPopUpAd decides from
                    // the stored interval.
                    mViewModel.showPopUpAd();
                    if (mHttpHandler != null) {
                        mHttpHandler.cancel();
                    }
                    mViewModel.stopRefresh();

                    // Page 0 is already listed, so a load-more with index 0 asks for page 1.
                    // Example: after a refresh success mPageIndex is 0, this requests page 1, and
                    // its success raises the index to 2 for the next load-more.
                    if (mPageIndex == 0) {
                        mPageIndex = 1;
                    }
                    // Like the refresh request, this handler is stored in mHttpHandler, so a
                    // later refresh or onDestroy cancels it.
                    mHttpHandler = mLoaderModel.LoadData(
                            msg.what,
                            "http://api.example/action/iso_action.php?action=list&id="
                                    + mId + "&pageNo=" + mPageSize + "&page="
                                    + mPageIndex, LoaderModel.LOAD_DATA_NONE,
                            Album.class);
                    Helper.log("LOAD_MORE");
                    break;
                case LOAD_INIT:
                    Helper.log("LOAD_INIT");
                    // Requests page mPageIndex, which on a fresh fragment is 0, the same page
                    // getDataFromDB(0) has just shown from the cache.
                    mLoaderModel.LoadData(
                            "http://api.example/action/iso_action.php?action=list&id="
                                    + mId + "&pageNo=" + mPageSize + "&page="
                                    + mPageIndex, Album.class);
                    break;
                case LOAD_FOCUS:
                    Helper.log("LOAD_FOCUS");
                    // The focus request uses the focus action and carries no page parameters.
                    mLoaderModel.LoadData(LoaderModel.LOAD_FLAG_NONE,
                            "http://api.example/action/iso_action.php?action=focus&id="
                                    + mId,
                            true, LOAD_FOCUS_SUCCESS, LoaderModel.LOAD_DATA_NONE,
                            Album.class);
                    break;
                // Focus results come back under LOAD_FOCUS_SUCCESS, not LOAD_DATA_SUCCESS,
                // because the focus request passes that code to the loader. Swallowing errors from
                // iniFocus keeps a malformed focus header from stopping the handler.
                case LOAD_FOCUS_SUCCESS:
                    Helper.log("LOAD_FOCUS_SUCCESS");
                    mLoaderModel.addToFocus((List<Album>) msg.obj);
                    try {
                        mViewModel.iniFocus();
                    } catch (Exception e) {
                    }
                    break;
                case ON_FOCUS_CHANGE:
                    // msg.obj holds the boxed page index posted by onPageSelected.
                    mViewModel.iniFocusNav((Integer) msg.obj);
                    Helper.log("ON_FOCUS_CHANGE");
                    break;
                case LoaderModel.LOAD_DATA_NOMORE:
                    // The footer switches to its no-more state while mPageIndex is left unchanged.
                    mViewModel.showNoMore();
                    Helper.log("LOAD_DATA_NOMORE");
                    break;
                // LOAD_DATA_SUCCESS is the loader's success code. arg1 carries the request kind
                // (LOAD_REFRESH or LOAD_MORE), so the same success path can both reset paging and
                // stop the matching pull indicator.
                case LoaderModel.LOAD_DATA_SUCCESS:
                    mViewModel.showPageContent();
                    mViewModel.setHasData(true);
                    if (msg.arg1 == LOAD_REFRESH) {
                        // Clearing before addToList makes a refresh replace the list instead of
                        // merging, so rows missing from the new page 0 disappear.
                        mLists.clear();
                        mPageIndex = 0;
                    } else {
                        mPageIndex++;
                    }
                    // addToList skips albums whose id is already listed, so overlapping pages add
                    // nothing twice, while the whole received page is still written to the
                    // database.
                    mLoaderModel.addToList((List<Album>) msg.obj);
                    mLoaderModel.saveToDB((List<Album>) msg.obj);
                    mAdapter.notifyDataSetChanged();

                    // stopPull stops only the indicator matching arg1; any other value leaves both
                    // running.
                    mViewModel.stopPull(msg.arg1);
                    Helper.log("LOAD_DATA_SUCCESS");
                    break;
                case LoaderModel.LOAD_DATA_FAILURE:
                    // Failure results leave mLists and mPageIndex unchanged, so a retry asks for
                    // the same page again.
                    mViewModel.showFailure();
                    mViewModel.stopPull(msg.arg1);
                    Helper.log("LOAD_DATA_FAILURE");
                    break;
                case LoaderModel.LOAD_DATA_EXCEPTION:
                    mViewModel.showFailure();
                    mViewModel.stopPull(msg.arg1);
                    Helper.log("LOAD_DATA_EXCEPTION");
                    break;
                case LoaderModel.LOAD_Wifi_EXCEPTION:
                    mViewModel.showWifi();
                    mViewModel.stopPull(msg.arg1);
                    Helper.log("LOAD_Wifi_EXCEPTION");
                    break;
                case LoaderModel.LOAD_DATA_EMPTY:
                    mViewModel.showEmpty();
                    mViewModel.stopPull(msg.arg1);
                    Helper.log("LOAD_DATA_EMPTY");
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Loader helper bound to this fragment: it reads mId and mPageSize and writes mLists and
     * mfocusFragments directly.
     */
    private class CateLoaderModel extends LoaderModel {

        public CateLoaderModel(Context context, HttpUtils http, Handler handler) {
            super(context, http, handler);
        }

        /**
         * Returns one page of cached albums for this category, ordered by date, with limit
         * mPageSize and offset mPageSize * page, so page 1 gives rows 20 to 39. On a DbException
         * the stack trace is printed and the empty list created first is returned.
         */
        public List<Album> getDataFromDB(int page) {
            List<Album> lists = new ArrayList<Album>();

            try {
                // Creating the table first lets the very first query run against an existing
                // table.
                db.createTableIfNotExist(Album.class);
                lists = db.findAll(Selector
                        .from(Album.class)
                        .where("listId", "=", mId)
                        .orderBy("date")
                        .limit(mPageSize)
                        .offset(mPageSize * page));
                Helper.log("getDataFromDB and size:" + lists.size());
            } catch (DbException e) {
                e.printStackTrace();
            }
            return lists;
        }

        /**
         * Stores a loaded page so the next visit can show it from getDataFromDB first.
         */
        public void saveToDB(List<Album> list) {
            // Database errors are printed and ignored, so a page that cannot be cached is still
            // shown.
            try {
                db.saveOrUpdateAll(list);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }

        /**
         * Appends, in order, each incoming album whose id is not yet in mLists. Example: listed
         * ids 1,2 and incoming 2,3 leave 1,2,3. An id repeated within the incoming list is added
         * once, since the first copy is already in mLists when the second is checked; the nested
         * scan costs incoming size times mLists size.
         */
        public void addToList(List<Album> list) {

            boolean isExist = false;

            for (Album oItem : list) {
                isExist = false;
                for (Album iItem : mLists) {
                    if (iItem.getId() == oItem.getId()) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    mLists.add(oItem);
                }
            }
            Helper.log("mListSize:" + mLists.size());
        }

        /**
         * Replaces the focus pages with one fragment per album, built from its id, list id and
         * url; an empty list leaves no pages.
         */
        public void addToFocus(List<Album> list) {
            mfocusFragments.clear();

            for (Album oItem : list) {
                FocusItemFragment mFocusItemFragment = FocusItemFragment
                        .newInstance(oItem.getId(), oItem.getListId(),
                                oItem.getUrl());
                mfocusFragments.add(mFocusItemFragment);
            }
            Helper.log("mfocusFragments:" + mfocusFragments.size());
        }
    }

    /**
     * View helper that reads and changes the list, header and ad views held in the fragment's
     * fields.
     */
    private class CateViewModel extends ViewModel {

        public CateViewModel(Context context, View rootView) {
            super(context, rootView);

            // The failure and no-network views both retry through iniPage, which reloads the cache
            // and repeats the init and focus requests.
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
         * Fills the list from cached page 0, shows the loading view only when the cache gave
         * nothing, then requests fresh data. Repeated calls add no duplicates: addToList skips
         * listed ids and iniFocus adds its header only once.
         */
        public void iniPage() {
            Helper.log("iniPage");
            mLoaderModel.addToList(mLoaderModel.getDataFromDB(0));

            if (mLists.size() == 0) {
                mViewModel.showViewLoading();
            } else {
                mViewModel.setHasData(true);
            }

            // 初始化Focus
            this.iniFocus();

            mListView.setPullLoadEnable(true);
            mListView.setXListViewListener(mListViewListener);

            mListView.setAdapter(mAdapter);

            // Both requests are queued in this order, so the list request is sent before the focus
            // request.
            mHandler.sendEmptyMessage(LOAD_INIT);
            mHandler.sendEmptyMessage(LOAD_FOCUS);
        }

        /**
         * 弹广告管理
         */
        public void showPopUpAd() {

            // The last-show time is reread from preferences instead of the field, so a show
            // recorded under the same key since onCreate counts.
            indexAdShowLastTime = mSharedPreferences.getLong("setting_indexAdShowLastTime", 0);
            Date mDate = new Date();

            // indexAdTime is in minutes: the default 240 gives 240 * 1000 * 60 = 14,400,000 ms,
            // four hours. The time is stored whenever this check passes, even if the type matches
            // neither constant or the ad never loads.
            if (indexAd == 1 && (mDate.getTime() - indexAdShowLastTime) >= indexAdTime * 1000 * 60) {
                if (indexAdType == Constants.AD_TYPE_GDT) {
                    Helper.log("AD_TYPE_GDT");
                    showPopUpAdGDT();
                } else if (indexAdType == Constants.AD_TYPE_BD) {
                    Helper.log("AD_TYPE_BD");
                    showPopUpAdBD();
                }
                indexAdShowLastTime = new Date().getTime();
                mSharedPreferences.edit().putLong("setting_indexAdShowLastTime", indexAdShowLastTime).commit();
            }

        }

        public void showPopUpAdBD() {
            // Any previous ad is destroyed first so only one exists at a time.
            if (mBDad != null) {
                try {
                    mBDad.destroy();
                    mBDad = null;
                } catch (Exception e) {
                }
            }
            // The ad goes into a new layout centred in ad_container, which is made visible now and
            // hidden again by onAdDismissed or onAdFailed.
            final RelativeLayout parentLayout = (RelativeLayout) mView.findViewById(R.id.ad_container);
            final RelativeLayout relativeLayout = new RelativeLayout(getActivity());

            // Example: on a 1080-pixel-wide screen the box is 918 by 688 pixels, 85% of the width
            // by three quarters of that.
            double w = ViewUtil.getScreenWidth(getActivity());
            RelativeLayout.LayoutParams reLayoutParams = new RelativeLayout.LayoutParams((int) (w * 0.85), (int) (w * 0.85 * 0.75));
            reLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            parentLayout.setVisibility(View.VISIBLE);
            parentLayout.addView(relativeLayout, reLayoutParams);

            mBDad = new InterstitialAd(getActivity(), AdSize.InterstitialForVideoPausePlay, "");
            mBDad.setListener(new InterstitialAdListener() {

                @Override
                public void onAdDismissed() {
                    Helper.log("Paus onAdDismissed");
                    parentLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAdFailed(String arg0) {
                    parentLayout.setVisibility(View.GONE);
                    Helper.log("Paus onAdFailed");
                }

                @Override
                public void onAdPresent() {
                    parentLayout.setVisibility(View.VISIBLE);
                    Helper.log("Paus onAdPresent");
                }

                @Override
                public void onAdReady() {

                    try {
                        Helper.log("Paus onAdReady");
                        // The ad is shown only once it reports ready; if showing throws, it is
                        // destroyed so the next attempt starts from a new object.
                        mBDad.showAdInParentForVideoApp(getActivity(), relativeLayout);
                    } catch (Exception e) {
                        try {
                            mBDad.destroy();
                            mBDad = null;
                        } catch (Exception ex) {

                        }
                    }
                }

                @Override
                public void onAdClick(InterstitialAd arg0) {
                    Helper.log("onAdClick");
                }
            });

            // The requested 400 by 300 size, passed through getRealLength, has the same 4:3 shape
            // as the container.
            mBDad.loadAdForVideoApp(ViewUtil.getRealLength(getActivity(), 400), ViewUtil.getRealLength(getActivity(), 300));
        }

        /**
         * Creates a new interstitial, replacing any earlier one, and shows it as soon as
         * onADReceive reports an ad; onNoAD only logs the error code.
         */
        public void showPopUpAdGDT() {

            if (mGDTad != null) {
                try {
                    mGDTad.destory();
                    mGDTad = null;
                } catch (Exception e) {
                }
            }

            mGDTad = new InterstitialAD(getActivity(), "YOUR_GDT_APP_ID", "YOUR_GDT_POS_ID");
            mGDTad.setADListener(new AbstractInterstitialADListener() {
                @Override
                public void onNoAD(int arg0) {
                    try {
                        Helper.log("LoadInterstitialAd Fail:" + arg0);

                    } catch (Exception e) {
                    }
                }

                @Override
                public void onADReceive() {
                    try {
                        mGDTad.show();
                    } catch (Exception e) {
                    }
                }
            });
            mGDTad.loadAD();
        }

        public void iniFocus() {

            try {
                // The focus header is inflated only while at most one header is present; once it
                // is added the count exceeds one, so later calls reuse the existing header and
                // pager.
                if (mListView.getHeaderViewsCount() <= 1) {
                    mFocusView = (RelativeLayout) getActivity()
                            .getLayoutInflater().inflate(R.layout.view_focus,
                                    null);
                    mListView.addHeaderView(mFocusView);

                    RelativeLayout mFocusWrap = (RelativeLayout) mFocusView
                            .findViewById(R.id.foucs_wrap);

                    int w = ViewUtil.getScreenWidth(getActivity());
                    // The focus area is half as tall as the screen is wide, so 1080 wide gives 540
                    // high.
                    int h = w / 2;

                    ViewGroup.LayoutParams layoutParams = mFocusWrap
                            .getLayoutParams();
                    layoutParams.width = w;
                    layoutParams.height = h;

                    mFocusViewPager = (ViewPager) mFocusView
                            .findViewById(R.id.foucs_tab);
                }

                // With zero or one focus album the dots and pager are not set up, so a single item
                // never gets a pager adapter.
                if (mfocusFragments.size() > 1) {
                    this.iniFocusNav(mFocusCurrent);
                    this.iniFoucsTab();
                }
            } catch (Exception e) {
            }
        }

        public void iniFoucsTab() {
            try {

                // The pages are child fragments of this fragment, so they live in its child
                // manager, whose private field onDetach clears.
                mChildFragmentManager = getChildFragmentManager();

                mfocusAdapter = new FragmentAdapter(mChildFragmentManager,
                        mfocusFragments);
                mFocusViewPager.setAdapter(mfocusAdapter);
                // Restores the saved page so a rebuilt header keeps the reader's position.
                mFocusViewPager.setCurrentItem(mFocusCurrent);
                // Removing old listeners first keeps a repeated setup from posting ON_FOCUS_CHANGE
                // once for every earlier call.
                mFocusViewPager.clearOnPageChangeListeners();
                mFocusViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageSelected(int pos) {
                        // The change goes through mHandler so dot updates run in message order
                        // with the other view work.
                        android.os.Message message = new android.os.Message();
                        message.obj = pos;
                        message.what = ON_FOCUS_CHANGE;
                        mHandler.sendMessage(message);
                    }

                    @Override
                    public void onPageScrolled(int arg0, float arg1, int arg2) {

                    }

                    @Override
                    public void onPageScrollStateChanged(int arg0) {

                    }
                });
            } catch (Exception e) {
                // If building the pager fails, the header is hidden and removed so the list shows
                // no empty focus area.
                mFocusView.setVisibility(View.GONE);
                mListView.removeHeaderView(mFocusView);
            }
        }

        /**
         * Rebuilds the dot row with one inflated item per focus page, giving the item at pos the
         * current-page image and leaving the others with the layout's own. Example: three pages
         * and pos 1 give three dots with the middle one marked. On an error the message is logged
         * and mFocusCurrent keeps its old value.
         */
        public void iniFocusNav(int pos) {
            try {
                LinearLayout mFocusNavWrap = (LinearLayout) mFocusView
                        .findViewById(R.id.foucs_nav);
                mFocusNavWrap.removeAllViews();

                int i = 0;
                ImageView mFocusNav;
                LinearLayout mTemp;

                for (i = 0; i < mfocusFragments.size(); i++) {
                    mTemp = (LinearLayout) getActivity().getLayoutInflater()
                            .inflate(R.layout.item_foucs_nav, null);
                    mFocusNav = (ImageView) mTemp.findViewWithTag("button");
                    if (i == pos) {
                        mFocusNav.setImageResource(R.drawable.ic_focus_nav_cur);
                    }
                    mFocusNavWrap.addView(mTemp);
                }

                mFocusCurrent = pos;
            } catch (Exception e) {
                Helper.log(e.getMessage());
            }

        }

        public void stopRefresh() {

            // The one-second delay keeps the refresh indicator visible briefly before it stops.
            mListView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mListView.stopRefresh();
                }
            }, 1000);
        }

        public void stopLoadMore() {

            mListView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mListView.stopLoadMore();
                }
            }, 400);
        }

        public void showNoMore() {

            // 401 ms is one more than stopLoadMore's delay, so when both are posted together the
            // no-more state is applied after load-more has stopped.
            mListView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mListView.showNoMore();
                }
            }, 401);
        }

        /**
         * Maps a request kind to its indicator; any other tag stops nothing.
         */
        public void stopPull(int tag) {
            if (tag == LOAD_REFRESH) {
                mViewModel.stopRefresh();
            } else if (tag == LOAD_MORE) {
                mViewModel.stopLoadMore();
            }
        }
    }
}
