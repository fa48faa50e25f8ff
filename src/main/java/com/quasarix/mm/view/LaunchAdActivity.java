/*
 * Shows a launch ad fragment, then moves to IndexActivity when the first of two things happens:
 * the stored timer runs out, or an ad callback reports that the ad was dismissed or that there is
 * no ad. onCreate reads two values from the "setting" preferences, arms a delayed Runnable on
 * mHandler, and then builds the ad fragment in showAd. gotoIndex is the single way out, and the
 * isGone flag makes sure IndexActivity is started and the page finished only once, even if the
 * timer and a callback both fire.
 */
package com.quasarix.mm.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.lidroid.xutils.ViewUtils;
import com.quasarix.mm.BaseActivity;
import com.quasarix.mm.R;
import com.quasarix.mm.model.Constants;
import com.quasarix.mm.utils.Helper;
import com.umeng.analytics.MobclickAgent;

/**   
 * @Description: 启动广告页
 */
public class LaunchAdActivity extends BaseActivity implements AdGDTLauncnFragment.Callbacks,AdBDLauncnFragment.Callbacks{

	SharedPreferences mSharedPreferences;
	int adType;			//0为广点通,1为百度,2为自家平台
	
	/**
	 * Delay in milliseconds before the page closes by itself; a stored value of 3 gives 3000.
	 */
	int closeTime;
	Handler mHandler;
    Runnable mRunnable;
	
	/**
	 * Set on the first gotoIndex call, so later calls from the timer or a callback do nothing.
	 */
	boolean isGone = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ad_launch);
		ViewUtils.inject(this);
		
		mSharedPreferences = getSharedPreferences("setting", MODE_PRIVATE);
		
		//到设定时间后自动关闭页面
		closeTime = mSharedPreferences.getInt("setting_launchADTime", 3)*1000;
		mRunnable = new Runnable() {
			@Override
			public void run() {
				gotoIndex();
			}
		};
		mHandler = new Handler();
		// The timer is armed before the ad is shown, so the page still closes after closeTime even
		// if the ad fragment never calls back.
		mHandler.postDelayed(mRunnable, closeTime);
		// A value matching none of the three constants adds no fragment; the container stays empty
		// until the timer fires.
		adType = mSharedPreferences.getInt("setting_adTypeLaunch", 0);
		showAd();
	}
	
	/**
	 * 显示广告
	 */
	private void showAd(){
		try {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Fragment oldDetail = fm.findFragmentById(R.id.page_ad);

			if (oldDetail != null) {
				ft.remove(oldDetail);
			}
			
			Helper.log(adType==Constants.AD_TYPE_GDT);
			if(adType==Constants.AD_TYPE_GDT){
				Helper.log("AD_TYPE_GDT");
				Fragment adFragment = AdGDTLauncnFragment.newInstance();
				ft.replace(R.id.page_ad, adFragment);
			}else if(adType==Constants.AD_TYPE_WEB){
				Helper.log("AD_TYPE_WEB");
				Fragment adFragment = AdWebFragment.newInstance("http://api.example:832/action/pageAd.php?type=adLaunch");
				ft.replace(R.id.page_ad, adFragment);
			}else if(adType==Constants.AD_TYPE_BD){
				Helper.log("AD_TYPE_BD");
				Fragment adFragment = AdBDLauncnFragment.newInstance();
				ft.replace(R.id.page_ad, adFragment);
			}
			// commitAllowingStateLoss lets the commit go through even after the activity state has
			// been saved, at the cost of the change possibly being lost on restore.
			ft.commitAllowingStateLoss();
		} catch (Exception e) {
			// Any failure here is only logged; the timer still leads to the index page.
			Helper.log(e.getMessage());
		}
	}
	
	private void gotoIndex(){
		// Cancelling the pending runnable first keeps the timer from calling again after an exit
		// driven by a callback.
		mHandler.removeCallbacks(mRunnable);
		if(!isGone){
			isGone=true;
			Intent i = new Intent(LaunchAdActivity.this,IndexActivity.class);
			startActivity(i);
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the runnable keeps the timer from starting IndexActivity after this activity is
		// destroyed.
		mHandler.removeCallbacks(mRunnable);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("LaunchADActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("LaunchADActivity");
		MobclickAgent.onPause(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK || keyCode==KeyEvent.KEYCODE_HOME){
			// Consuming Back (and Home, when it is delivered) means only the timer or an ad
			// callback can leave the page.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onADDismissed() {
		Helper.log("GDT onADDismissed");
		gotoIndex();
	}

	@Override
	public void onADPresent() {
		// Presenting the ad only logs; the timer keeps running while the ad is on screen.
		Helper.log("GDT onADPresent");
	}

	@Override
	public void onNoAD(int errorcode) {
		Helper.log("GDT"+errorcode);
		gotoIndex();
	}

	@Override
	public void onNoAD(String errorcode) {
		Helper.log("BD"+errorcode);
		// Both onNoAD overloads end the page the same way, differing only in the log prefix.
		gotoIndex();
	}
}
