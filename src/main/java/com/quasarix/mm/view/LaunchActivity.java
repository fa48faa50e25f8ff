/*
 * Splash screen that waits a configured time, then moves once to either the launch ad screen or
 * the index screen. Meanwhile it runs three network jobs. An update check sends dialog callbacks
 * that can stop, hasten or retry the timed move. A category fetch clears the local category table
 * when the server count differs. A settings fetch writes its values into the "setting" preferences
 * read here and by the index screen. onDestroy cancels the timer and all three jobs, and go() uses
 * isGone so only the first trigger navigates.
 */
package com.quasarix.mm.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.HttpHandler;
import com.quasarix.mm.BaseActivity;
import com.quasarix.mm.R;
import com.quasarix.mm.model.Cate;
import com.quasarix.mm.model.LoaderModel;
import com.quasarix.mm.utils.Helper;
import com.quasarix.mm.utils.UpdateUtil;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LaunchActivity extends BaseActivity {
	/**
	 * Delay in milliseconds before go() runs from the timer.
	 */
	int closeTime;
	Runnable mRunnable;
	Handler mHandler;
	UpdateUtil mUpdateUtil;
	HttpHandler mHttpHandler,mCheckCateHandler, mSettingHandler;
	SharedPreferences mSharedPreferences;
	boolean isGone = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        //fetch the online parameters from the server
        MobclickAgent.updateOnlineConfig(this);
        AnalyticsConfig.enableEncrypt(true);
        ViewUtils.inject(this);
        mSharedPreferences = getSharedPreferences("setting", MODE_PRIVATE);
        // setting_launchTime is stored in seconds by the settings fetch below, so a value fetched
        // now only affects the next launch. A stored 2 gives 2000 ms; with nothing stored the wait
        // is 3000 ms.
        closeTime = mSharedPreferences.getInt("setting_launchTime", 3) * 1000;
        mUpdateUtil = new UpdateUtil(this,http, false);
        mHttpHandler = mUpdateUtil.checkUpate();
        mRunnable = new Runnable() {
            public void run() {
            	go();
            }
        };
        mHandler = new Handler();
        
    	// The timer is posted before the update callbacks are set, so ONCONFIRMSHOW can cancel it
    	// by removing mRunnable.
    	mHandler.postDelayed(mRunnable, closeTime);
        
        
        // The update dialog showing stops the timer; its two cancels continue at once; a finished
        // download stays put; a failed one retries the move after one second.
        mUpdateUtil.setCallbackHandler(new Handler(){
        	@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch(msg.what){
					case UpdateUtil.ONCONFIRMSHOW:
						Helper.log("ONCONFIRMSHOW");
						mHandler.removeCallbacks(mRunnable);
						break;
					case UpdateUtil.ONCONFIRMCANCEL:
						Helper.log("ONCONFIRMCANCEL");
						go();
						break;
					case UpdateUtil.ONDOWNLOADCANCEL:
						Helper.log("ONDOWNLOADCANCEL");
						go();
						break;
					case UpdateUtil.ONDOWNLOADSUCCESS:
						Helper.log("ONDOWNLOADSUCCESS");
						break;
					case UpdateUtil.ONDOWNLOADFAILURE:
						Helper.log("ONDOWNLOADFAILURE");
						mHandler.postDelayed(mRunnable, 1000);
						break;
				}
			}
        });
            
        //check whether the categories changed; if so, clear them so the index page reloads them
        List<Cate> lists = new ArrayList<Cate>(); 
    	try{
    		db.createTableIfNotExist(Cate.class);
    		lists = db.findAll(Selector.from(Cate.class).orderBy("position"));
    	}catch(DbException e){
    		e.printStackTrace();
    	}
    	// Kept final so the reply handler can compare the server count against it.
    	final int cateSize = lists.size();
    	// Only checked when a local list exists; with an empty table the index screen fetches the
    	// list itself.
    	if(cateSize > 0){
	        Handler handler = new Handler(){
				@SuppressWarnings("unchecked")
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch(msg.what){
						case LoaderModel.LOAD_DATA_SUCCESS://categories loaded from the server
							List<Cate> templist = (List<Cate>)msg.obj;
							// Only the counts are compared, so a server list of the same length
							// with different entries counts as unchanged. Deleting the rows leaves
							// IndexActivity an empty table, and it then requests the list from the
							// server.
							if(templist.size() > 0 && templist.size() != cateSize){
								Helper.log("cate change");
								try{
									db.deleteAll(Cate.class);
								}catch(DbException e1){}
							}else{
								Helper.log("cate no change");
							}
							break;
					}
				}
	        };
	        LoaderModel mLoaderModel = new LoaderModel(this, http, handler);
	        mCheckCateHandler = mLoaderModel.LoadData("http://mm-app.example:832/action/iso_action.php?action=cate", Cate.class);
    	}
    	
    	// The reply arrives as a raw JSON string. Each key falls back to the default given beside
    	// it when absent, and a parse failure is logged with nothing written.
    	mSettingHandler = new LoaderModel(this, http, new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch(msg.what){
					case LoaderModel.LOAD_DATA_SUCCESS://settings loaded from the server
						try {
							JSONObject jsonObject = new JSONObject((String)msg.obj);
							int adFlag = jsonObject.optInt("adFlag", 5);
							int launchTime = jsonObject.optInt("launchTime", 2);
							int launchADTime = jsonObject.optInt("launchADTime", 4);
							int barAd = jsonObject.optInt("barAd", 1);
							int barRefresh = jsonObject.optInt("barRefresh", 5);
							int adTypeLaunch = jsonObject.optInt("adTypeLaunch", 0);
							int adTypePage = jsonObject.optInt("adTypePage", 1);
							int adTypeBar = jsonObject.optInt("adTypeBar", 0);
							int indexAd = jsonObject.optInt("indexAd", 0);
							int indexBarAd = jsonObject.optInt("indexBarAd", 1);
							int indexAdTime = jsonObject.optInt("indexAdTime", 240);
							int indexAdType = jsonObject.optInt("indexAdType", 0);
							// Each value is written and committed as its own edit; a missing key
							// still stores its default.
							mSharedPreferences.edit().putInt("setting_adFlag", adFlag).commit();
							mSharedPreferences.edit().putInt("setting_launchTime", launchTime).commit();
							mSharedPreferences.edit().putInt("setting_launchADTime", launchADTime).commit();
							mSharedPreferences.edit().putInt("setting_barAd", barAd).commit();
							mSharedPreferences.edit().putInt("setting_barRefresh", barRefresh).commit();
							mSharedPreferences.edit().putInt("setting_adTypeLaunch", adTypeLaunch).commit();
							mSharedPreferences.edit().putInt("setting_adTypePage", adTypePage).commit();
							mSharedPreferences.edit().putInt("setting_adTypeBar", adTypeBar).commit();
							mSharedPreferences.edit().putInt("setting_indexAd", indexAd).commit();
							mSharedPreferences.edit().putInt("setting_indexBarAd", indexBarAd).commit();
							mSharedPreferences.edit().putInt("setting_indexAdTime", indexAdTime).commit();
							mSharedPreferences.edit().putInt("setting_indexAdType", indexAdType).commit();
						} catch (JSONException e) {
							Helper.log(e.getMessage());
						}
						break;
				}
			}
        }).LoadData("http://mm-app.example:832/action/iso_action.php?action=setting");
	}
	
	private void go() {
		// Removing the pending runnable keeps the timer from firing again after a callback has
		// already called go().
		mHandler.removeCallbacks(mRunnable);
		// isGone makes repeat calls (timer, dialog cancel, download cancel) a no-op after the
		// first.
		if(!isGone){
			isGone = true;
			// With nothing stored the value is 0 and the ad screen is skipped. Once a settings
			// reply has stored a non-zero value, for example the default 4, later calls go to
			// LaunchAdActivity.
			int launchADTime = mSharedPreferences.getInt("setting_launchADTime", 0);
			if(launchADTime != 0){
				gotoLaunchAd();
			}else{
				gotoIndex();
			}
		}
	}

	private void gotoIndex() {
		Intent i = new Intent(this, IndexActivity.class);
        startActivity(i);
        // Finishing removes the splash from the back stack, so back from the next screen does not
        // return here.
        finish(); 
	}
	private void gotoLaunchAd(){
		Intent i = new Intent(this, LaunchAdActivity.class);
        startActivity(i);
        finish(); 
	}
	
	@Override
    protected void onDestroy() {
		super.onDestroy();
		// Cancels the timer and any unfinished requests, so no navigation or handler work follows
		// the activity's destruction.
		mHandler.removeCallbacks(mRunnable);
		if(mHttpHandler != null)mHttpHandler.cancel();
		if(mCheckCateHandler != null)mCheckCateHandler.cancel();
		if(mSettingHandler != null)mSettingHandler.cancel();
	}
	
	
	@Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("LaunchActivity");
    	MobclickAgent.onResume(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("LaunchActivity");
        MobclickAgent.onPause(this);
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
	    // Returning true consumes these key events, so back does not leave the splash screen.
	    if(keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK)return true;  
	    return super.onKeyDown(keyCode, event);
	}
}
