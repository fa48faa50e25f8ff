/*
 * Shows a horizontal strip of category tabs above a ViewPager that holds one CateFragment per
 * category, with an optional bar ad fragment above them. Work flows through mHandler. onCreate
 * posts ON_CREATE_VIEW, and iniPage then fills mNavList from the local table or asks the server
 * for it, and ON_NAV_CREATE rebuilds mFragmentList from mNavList and reattaches the pager. A
 * server reply (LOAD_DATA_SUCCESS) saves the list and posts ON_NAV_CREATE again, while page swipes
 * post ON_CURRENT_CHANGE so changeTab moves the highlight and scrolls the strip. mNavList and
 * mCurrent are shared by both inner classes and every handler case.
 */
package com.quasarix.mm.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.quasarix.mm.BaseActivity;
import com.quasarix.mm.R;
import com.quasarix.mm.adapter.FragmentAdapter;
import com.quasarix.mm.adapter.IndexNavAdapter;
import com.quasarix.mm.model.Cate;
import com.quasarix.mm.model.Constants;
import com.quasarix.mm.model.LoaderModel;
import com.quasarix.mm.utils.Helper;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IndexActivity extends BaseActivity {
	private IndexNavAdapter mIndexNavAdapter;
	@ViewInject(R.id.index_nav_wrap) private RecyclerView mRecyclerView;
	@ViewInject(R.id.index_viewpager) private ViewPager mViewPager;
	@ViewInject(R.id.page_ad) private FrameLayout mAd;
	private LinearLayoutManager mLayoutManager;
	
	private IndexLoaderModel mLoaderModel;
	private ViewModel mViewModel;
	
	/**
	 * One list is shared by the nav adapter, addFragment and the database save; it is refilled in
	 * place and never reassigned, so adapters built over it see each refresh.
	 */
	private List<Cate> mNavList = new ArrayList<Cate>();
	private Activity mContext;
	/**
	 * Index in mNavList of the highlighted tab; iniPage resets it to 0 and changeTab moves it.
	 */
	private int mCurrent = 0;
	private FragmentAdapter mFragmentAdapter;
	private List<Fragment> mFragmentList = new ArrayList<Fragment>();
	private SharedPreferences mSharedPreferences;	
	/**
	 * Read once in onCreate, so a new value stored by the launch screen only applies when this
	 * activity is next created.
	 */
	private int indexBar;
	
	public static final int ON_CURRENT_CHANGE = 11;
	public static final int ON_CREATE_VIEW = 12;
	public static final int ON_NAV_CREATE = 13;
	public static final int REQUEST_ISCATECHANGE = 15;
	
	
	@OnClick(R.id.more_to_cate_manager)
	public void onMoreClick(View v){
		Intent i = new Intent(mContext, MoreActivity.class);
		mContext.startActivityForResult(i, REQUEST_ISCATECHANGE);
	}
	
	@OnClick(R.id.index_to_home)
	public void onFinish(View v){
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index);
        ViewUtils.inject(this);
        mSharedPreferences = getSharedPreferences("setting", MODE_PRIVATE);
		indexBar = mSharedPreferences.getInt("setting_indexBarAd", 1);//1 shows the bar ad
		
        mContext = this;
        mLoaderModel = new IndexLoaderModel(mContext, http, mHandler);
        mViewModel = new ViewModel(mContext);
        mFragmentAdapter = new FragmentAdapter(getSupportFragmentManager(), mFragmentList);
		mHandler.sendEmptyMessage(ON_CREATE_VIEW);
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// The switch tests resultCode, so iniPage reruns only when the returning screen's result
    	// code equals REQUEST_ISCATECHANGE and its isCateChange extra is true; any other result
    	// leaves the page as it is.
    	switch(resultCode){
    		case REQUEST_ISCATECHANGE:
    			if(data.getExtras().getBoolean("isCateChange")){
    				Helper.log("cate changed inipage");
    				mViewModel.iniPage();
    			}
    			break;
    		default:
    			break;
    	}
	}
	
    Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
				case ON_CREATE_VIEW:
					mViewModel.iniPage();
					break;
				case ON_CURRENT_CHANGE:
					mViewModel.changeTab((Integer)msg.obj);
					mFragmentAdapter.notifyDataSetChanged();
					break;
				// Must follow every change to mNavList: addFragment rebuilds the pages from it,
				// the adapter is reattached and the pager returns to mCurrent. Exceptions from
				// setAdapter are ignored so the tab strip still refreshes.
				case ON_NAV_CREATE:
					mLoaderModel.addFragment();
					try{
						mViewPager.setAdapter(mFragmentAdapter);
						mFragmentAdapter.notifyDataSetChanged();
					}catch(Exception e){}
					mIndexNavAdapter.notifyDataSetChanged();
					mViewPager.setCurrentItem(mCurrent);
					break;
				case LoaderModel.LOAD_DATA_SUCCESS://categories loaded from the server
					@SuppressWarnings("unchecked")
					List<Cate> templist = (List<Cate>)msg.obj;
					// An empty server list is not saved and mNavList stays as it was. mCurrent is
					// 0 here after iniPage, so with a non-empty list the first tab is highlighted.
					if(templist.size() > 0)mLoaderModel.savaData(templist);
					if(mNavList.size() > 0)mNavList.get(mCurrent).setCurrent(true);
					mIndexNavAdapter.notifyDataSetChanged();
					mHandler.sendEmptyMessage(ON_NAV_CREATE);
					break;
			}
		}
	}; 
	
	@Override
    public void onResume() {
		super.onResume();
    	MobclickAgent.onResume(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    } 
    
    private long mLogoutTime = 0;
    @Override  
    public void onBackPressed(){
    	Helper.log(new Date().getTime() - mLogoutTime);
    	// The first press, or any press more than 5000 ms after the recorded one, only records the
    	// time and shows a toast. With presses at t and t+3000 the activity finishes; with t and
    	// t+6000 the second press records a new time instead.
    	if(mLogoutTime == 0 || (new Date().getTime() - mLogoutTime) > 5000){
	        mLogoutTime = new Date().getTime();
	        Toast.makeText(this, "\u518d\u6309\u4e00\u6b21\u9000\u51fa", Toast.LENGTH_SHORT).show();
	    }else{
	    	finish(); 
	    }
    }
    
    private class ViewModel{
		private Context mContext;
		public ViewModel(Context context){
			mContext = context;
		}
		
		/**
		 * Categories come from the local table first; only when none are present is the server
		 * asked, and its reply arrives as LOAD_DATA_SUCCESS. ON_NAV_CREATE is sent at the end either
		 * way, so with an empty table the pager starts with no pages until that reply.
		 */
		public void iniPage(){
			iniBarAd();
			if(Helper.is3G(mContext)){
				try{
					Toast.makeText(mContext, "\u4f60\u6b63\u5728\u4f7f\u7528\u79fb\u52a8\u7f51\u7edc", Toast.LENGTH_SHORT).show();
				}catch(Exception e){}
			}
			// addToList ignores lists with fewer than two entries. A table holding one category
			// therefore leaves mNavList unchanged (empty on the first call), and the server is
			// asked just as it is for an empty table.
			mLoaderModel.addToList(mLoaderModel.getDataFromDB());
			mCurrent = 0;
			if(mNavList.size() > 0){
				mNavList.get(mCurrent).setCurrent(true);
			}else{
				mLoaderModel.LoadData("http://mm-app.example:832/action/iso_action.php?action=cate", Cate.class);
			}
			mRecyclerView.setHasFixedSize(true);
	        mLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
	        mRecyclerView.setLayoutManager(mLayoutManager);
	        // A new adapter is built on each call, but it wraps the same mNavList, so later
	        // refills only need notifyDataSetChanged.
	        mIndexNavAdapter = new IndexNavAdapter(mContext, mNavList);
	        mIndexNavAdapter.setOnItemClickLitener(new IndexNavAdapter.OnItemClickLitener() {
				@Override
				public void onItemClick(View view, int position) {
					// Tab position and page position match because addFragment creates pages in
					// mNavList order.
					mViewPager.setCurrentItem(position);
				}
			});
	        mRecyclerView.setAdapter(mIndexNavAdapter);
	        mViewPager.setOffscreenPageLimit(3);
	        // iniPage can run again from onActivityResult. Clearing first keeps one listener, so
	        // each swipe posts a single ON_CURRENT_CHANGE.
	        mViewPager.clearOnPageChangeListeners();
	        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
				@Override
				public void onPageScrollStateChanged(int arg0) {}
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
				@Override
				public void onPageSelected(int pos) {
				   Message message  = new Message();
				   message.obj = pos;
				   message.what = ON_CURRENT_CHANGE;
				   mHandler.sendMessage(message);
				}
	        });
	        mHandler.sendEmptyMessage(ON_NAV_CREATE);
		}
	    
	    public void iniBarAd(){
	    	// indexBar 1 shows the ad container and fills it; any other value hides it.
	    	if(indexBar == 1){
	    		mAd.setVisibility(View.VISIBLE);
	    		showBarAd();
	    	}else{
	    		mAd.setVisibility(View.GONE);
	    	}
	    }
	    
		private void showBarAd(){
			if(indexBar == 1){
	    		Helper.log("index showBarAd");
	    		try{
		    		FragmentManager fm = getSupportFragmentManager();
		            FragmentTransaction ft = fm.beginTransaction();
		            Fragment oldDetail = fm.findFragmentById(R.id.page_ad);
		            if (oldDetail != null) {
		                ft.remove(oldDetail);
		            }
		            Fragment barAdFragment = null;
		            int adType = mSharedPreferences.getInt("setting_adTypeBar", 0);//0:gdt,1:bd,2:WEB
		    		// adType picks the fragment. A value matching none of the three constants
		    		// leaves barAdFragment null, and the replace is still attempted; any exception
		    		// is logged.
		    		if(adType == Constants.AD_TYPE_GDT){
		    			Helper.log("AD_TYPE_GDT");
		    			barAdFragment = AdGDTBarFragment.newInstance();
		    		}else if(adType == Constants.AD_TYPE_WEB){
		    			barAdFragment = AdWebFragment.newInstance("http://mm-app.example:832/action/pageAd.php?type=adBar");
		    		}else if(adType == Constants.AD_TYPE_BD){
		    			Helper.log("AD_TYPE_BD");
		    			barAdFragment = AdBDBarFragment.newInstance();
		    		}     		
		            ft.replace(R.id.page_ad, barAdFragment);
		            // Allowing state loss lets the commit go through even if the activity's state
		            // has already been saved.
		            ft.commitAllowingStateLoss();
	    		}catch(Exception e){
	    			Helper.log(e.getMessage());
	    		}
	    	}
		}
		
		public void changeTab(int target){
			try{
				// RecyclerView children are only the laid-out items, so the tab's view index is
				// its adapter position minus the first visible position. For example, target 5
				// with first visible 3 gives child 2.
				int firstPostion = mLayoutManager.findFirstVisibleItemPosition();
				mNavList.get(mCurrent).setCurrent(false);
				// If the target tab is not laid out, the child is null. The catch then ends the
				// method after the highlight has moved, so no scroll happens.
				LinearLayout mCurrentView = (LinearLayout)mRecyclerView.getChildAt(target - firstPostion);
				mCurrent = target;
				mNavList.get(mCurrent).setCurrent(true);
				mIndexNavAdapter.notifyDataSetChanged();
				final int[] position = new int[2];
				mCurrentView.getLocationInWindow(position);//position of the tab in the window
				// After 300 ms the strip scrolls by the tab's window x minus 50, because both
				// branches reduce to that. At x=230 it scrolls by 180 and at x=20 by -30, which
				// puts the tab 50 px from the left.
				new Handler().postDelayed(new Runnable(){
					public void run() {
						Helper.log(position[0]);
						mRecyclerView.smoothScrollBy(position[0] >= 50 ? position[0] - 50 : - (50 - position[0]), 0);
					}
				}, 300);
			}catch(Exception e){}
		}
	}
    
	private class IndexLoaderModel extends LoaderModel{

		public IndexLoaderModel(Context context, HttpUtils http, Handler handler) {
			super(context, http, handler);
		}
		
		/**
		 * Stores mNavList rather than the argument, so the stored rows are whatever addToList left
		 * in place, including the old list when a one-entry reply is ignored.
		 */
		public void savaData(List<Cate> list){
			addToList(list);
	    	try {
				IndexActivity.this.db.saveOrUpdateAll(mNavList);
			} catch (DbException e) {
				e.printStackTrace();
			}
		}

		public List<Cate> getDataFromDB(){
			List<Cate> lists = new ArrayList<Cate>();
	    	try{
	    		// Creating the table first lets findAll work on a first run. On a DbException the
	    		// empty list is returned, which makes iniPage fall back to the server.
	    		IndexActivity.this.db.createTableIfNotExist(Cate.class);
	    		lists = IndexActivity.this.db.findAll(Selector.from(Cate.class).orderBy("position"));
	    	}catch(DbException e){
	    		e.printStackTrace();
	    	}
	    	return lists;
	    }
		
		public void addToList(List<Cate> list){
			// Only lists with at least two entries replace mNavList; empty and single-entry lists
			// leave it untouched.
			if(list.size() > 1){
				mNavList.clear();
				mNavList.addAll(list);
			}
		}
		
		public void addFragment(){
			// Clears first so that repeated ON_NAV_CREATE messages give exactly one page per
			// category, at the same index as its tab.
			mFragmentList.clear();
			for(Cate oCate : mNavList) {
				CateFragment cateFragment = CateFragment.newInstance(oCate.getId());   
		        mFragmentList.add(cateFragment);
			}
		}
	}

}
