/*
 * Settings screen that shows the page title, a Wi-Fi download switch saved in the "setting"
 * preferences, the image cache size with a clear-cache dialog, an update marker, and links to the
 * recommendation, feedback and about pages. onCreate injects the annotated views and click
 * methods, builds the inner SettingViewModel and opens the preferences. It then queues
 * ON_CREATE_VIEW, so iniPage runs only after onCreate has returned. By then mUpateUtil exists,
 * which iniPage needs to start the automatic update check; onDestroy cancels that check's
 * HttpHandler.
 */
package com.quasarix.mm.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.quasarix.mm.BaseActivity;
import com.quasarix.mm.R;
import com.quasarix.mm.model.LoaderModel;
import com.quasarix.mm.model.ViewModel;
import com.quasarix.mm.utils.Helper;
import com.quasarix.mm.utils.UpdateUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class SettingActivity extends BaseActivity {

	/**
	 * Message code that mHandler maps to SettingViewModel.iniPage.
	 */
	public static final int ON_CREATE_VIEW = 12;

	@ViewInject(R.id.title_title)
	private TextView mTitleTxt;
	@ViewInject(R.id.setting_clearCache_count)
	private TextView mCacheCount;
	@ViewInject(R.id.setting_update_new)
	private TextView mUpdateNew;
	@ViewInject(R.id.setting_switch_wifi)
	private CheckBox mWifi;
	/**
	 * In-memory copy of the "setting_wifi_down" preference, read in iniPage and updated on each
	 * change of the switch.
	 */
	private boolean mWifiDownload;

	private UpdateUtil mUpateUtil;
	/**
	 * Set by iniPage; it stays null if the page was never initialised, hence the null check in
	 * onDestroy.
	 */
	private HttpHandler mAutoCheckUpateHandler;

	private Activity mContext;
	private View mView;
	private SharedPreferences mSharedPreferences;
	private SettingViewModel mViewModel;

	/*
	 * OnClick
	 */
	@OnClick(R.id.setting_clearCache)
	public void onCacheClick(View v) {
		mViewModel.showCacheDialog();
	}

	@OnClick(R.id.title_left)
	public void onFinish(View v) {
		finish();
	}

	@OnClick(R.id.setting_checkappupdate)
	public void onUpateClick(View v) {
		mUpateUtil.checkUpate();
	}

	@OnClick(R.id.setting_application_recommend)
	public void onRecommendClick(View v) {
		Intent i = new Intent(mContext, SettingRecommendActivity.class);
		mContext.startActivity(i);
	}

	@OnClick(R.id.setting_feedback)
	public void onFeedbackClick(View v) {
		Intent i = new Intent(mContext, FeedbackActivity.class);
		mContext.startActivity(i);
	}

	@OnClick(R.id.setting_about)
	public void onAboutClick(View v) {
		Intent i = new Intent(mContext, AboutActivity.class);
		mContext.startActivity(i);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_setting);
		ViewUtils.inject(this);
		mContext = this;
		mView = this.getWindow().getDecorView()
				.findViewById(android.R.id.content);
		mViewModel = new SettingViewModel(mContext, mView);
		mSharedPreferences = getSharedPreferences("setting", Context.MODE_PRIVATE);

		// Queued instead of called directly: the message is handled on this thread's looper after
		// onCreate returns, so mUpateUtil, assigned below, is already set when iniPage uses it.
		mHandler.sendEmptyMessage(ON_CREATE_VIEW);

		mUpateUtil = new UpdateUtil(mContext, http, true);
		Helper.log(mUpateUtil.getVersion());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mAutoCheckUpateHandler != null) {
			mAutoCheckUpateHandler.cancel();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SettingActivity"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SettingActivity");
		MobclickAgent.onPause(this);
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case ON_CREATE_VIEW:
				mViewModel.iniPage();
				break;
			}

		}
	};

	private class SettingLoaderModel extends LoaderModel {

		public SettingLoaderModel(Context context, HttpUtils http,
				Handler mHandler) {
			super(context, http, mHandler);
		}

	}

	private class SettingViewModel extends ViewModel {

		public SettingViewModel(Context context, View rootView) {
			super(context, rootView);
		}

		@Override
		public void iniPage() {
			mTitleTxt.setText(R.string.page_setting_title);

			// Defaults to false when the key has never been written; the listener is attached
			// after setChecked, so restoring the saved state does not write it back.
			mWifiDownload = mSharedPreferences.getBoolean("setting_wifi_down", false);
			mWifi.setChecked(mWifiDownload);
			mWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					mWifiDownload = isChecked;
					// commit writes synchronously, so the value is on disk before the call
					// returns.
					mSharedPreferences.edit().putBoolean("setting_wifi_down", isChecked).commit();
				}
			});

			showCacheSize();
			// The handler receives HASNEWVERSION when a newer version exists, which shows the
			// marker, and HASNONEWVERSION otherwise, which hides it.
			mAutoCheckUpateHandler = mUpateUtil.checkUpate(new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
					case UpdateUtil.HASNONEWVERSION:
						mUpdateNew.setVisibility(View.GONE);
						break;
					case UpdateUtil.HASNEWVERSION:
						mUpdateNew.setVisibility(View.VISIBLE);
						break;
					}
				}
			});

			// Only logs the update dialog and download events; none of them changes what the page
			// shows.
			mUpateUtil.setCallbackHandler(new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
					case UpdateUtil.ONCONFIRMSHOW:
						Helper.log("ONCONFIRMSHOW");
						break;
					case UpdateUtil.ONCONFIRMCANCEL:
						Helper.log("ONCONFIRMCANCEL");
						break;
					case UpdateUtil.ONDOWNLOADCANCEL:
						Helper.log("ONDOWNLOADCANCEL");
						break;
					case UpdateUtil.ONDOWNLOADSUCCESS:
						Helper.log("ONDOWNLOADSUCCESS");
						break;
					}

				}
			});

		}

		/**
		 * Displays the Glide photo cache folder size followed by "M"; any exception, for instance
		 * from reading the folder, is printed and leaves the previous text in place.
		 */
		public void showCacheSize() {
			try {
				mCacheCount.setText(Helper.getFolderSize(Glide
						.getPhotoCacheDir(mContext)) + "M");
				Helper.log(Glide.getPhotoCacheDir(mContext));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Builds a confirm dialog from the shared alert layout: the title is hidden, and the
		 * buttons and message are relabelled for cache deletion.
		 */
		public void showCacheDialog() {
			final AlertDialog cacheDialog = new AlertDialog.Builder(mContext)
					.create();
			cacheDialog.show();
			// The custom layout is set after show(), once the AlertDialog has built its own
			// content, so it replaces that content; the button lookups below depend on it being in
			// place.
			cacheDialog.getWindow().setContentView(R.layout.view_alertdialog);

			Button cancel = (Button) cacheDialog.getWindow().findViewById(
					R.id.btn_neg);
			Button confirm = (Button) cacheDialog.getWindow().findViewById(
					R.id.btn_pos);
			TextView mTitle = (TextView) cacheDialog.getWindow().findViewById(
					R.id.txt_title);
			TextView mTip = (TextView) cacheDialog.getWindow().findViewById(
					R.id.txt_msg);

			mTitle.setVisibility(View.GONE);
			cancel.setText(R.string.cancel);
			mTip.setPadding(0, 30, 0, 30);
			mTip.setText(R.string.page_setting_cache_delete);
			confirm.setText(R.string.confirm);

			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cacheDialog.cancel();
				}
			});
			confirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cacheDialog.cancel();
					// Clears the Universal Image Loader disk and memory caches, deletes each
					// direct child of the Glide photo cache directory, then recomputes the
					// displayed size; all of it runs on the UI thread between showing and hiding
					// the loading tip.
					showTip(R.drawable.tipdialog_loading,
							R.string.page_setting_cache_deleting, false);
					ImageLoader.getInstance().getDiskCache().clear();
					ImageLoader.getInstance().getMemoryCache().clear();
					if (Glide.getPhotoCacheDir(mContext).isDirectory()) {
						File[] files = Glide.getPhotoCacheDir(mContext)
								.listFiles();
						for (File child : files) {
							child.delete();
						}
					}
					showCacheSize();
					mTipDialog.hide();
				}
			});
		}
	}
}
