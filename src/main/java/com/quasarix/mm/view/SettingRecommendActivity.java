/*
 * Loads a JSON array of recommended apps through LoaderModel from Constants.URL_SETTING_RECOMMEND,
 * and lists each entry's title and icon. A tap sends an ACTION_VIEW intent for the entry's url.
 * The handler receives the loader's result and moves the ViewModel between the loading, content,
 * empty, failure and no-network views, and the failure and no-network views start the load again.
 * The latest request is held so onDestroy can cancel it.
 */
package com.quasarix.mm.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.quasarix.mm.BaseActivity;
import com.quasarix.mm.R;
import com.quasarix.mm.model.Constants;
import com.quasarix.mm.model.LoaderModel;
import com.quasarix.mm.model.ViewModel;
import com.quasarix.mm.utils.Helper;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the recommended apps sent by the server (each with title, icon and url); a tap opens the
 * app's url.
 */
public class SettingRecommendActivity extends BaseActivity {

	@ViewInject(R.id.title_title) private TextView mTitleTxt;
	@ViewInject(R.id.page_content) private ListView mListView;

	/**
	 * Starts empty so the adapter reports zero rows before the first reply, and each successful
	 * load replaces the whole array.
	 */
	private JSONArray mApps = new JSONArray();
	private ViewModel mViewModel;
	private HttpHandler mLoadHandler;

	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case LoaderModel.LOAD_DATA_SUCCESS:
				// Without a class the loader hands over the "data" field as a string.
				try {
					// A reply that is not a JSON array shows the failure view and leaves the
					// previous list in place.
					mApps = new JSONArray((String) msg.obj);
				} catch (JSONException e) {
					mViewModel.showFailure();
					break;
				}
				// The adapter reads mApps at each call, so notifying after the field is replaced
				// is enough to show the new array.
				mAdapter.notifyDataSetChanged();
				if(mApps.length() == 0){
					mViewModel.showEmpty();
				}else{
					mViewModel.showPageContent();
				}
				break;
			case LoaderModel.LOAD_DATA_FAILURE:
			// Failure and exception replies lead to the same view, and only the no-network case
			// shows a different one.
			case LoaderModel.LOAD_DATA_EXCEPTION:
				mViewModel.showFailure();
				Helper.log("LOAD_DATA_EXCEPTION");
				break;
			case LoaderModel.LOAD_Wifi_EXCEPTION:
				mViewModel.showWifi();
				break;
			}
		}
	};

	private BaseAdapter mAdapter = new BaseAdapter(){
		@Override
		public int getCount() {
			return mApps.length();
		}

		@Override
		public JSONObject getItem(int position) {
			// optJSONObject returns null for an index that holds no object, rather than throwing.
			return mApps.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = getLayoutInflater().inflate(R.layout.item_app, parent, false);
			}
			((TextView) convertView.findViewById(R.id.app_item_title)).setText(getItem(position).optString("title"));
			Glide.with(SettingRecommendActivity.this).load(getItem(position).optString("icon"))
				.into((ImageView) convertView.findViewById(R.id.app_item_icon));
			return convertView;
		}
	};

	@OnClick(R.id.title_close) public void onFinish(View v){
		this.finish();
	}

	/** The failure and no-network views retry the list. */
	@OnClick({R.id.view_failure, R.id.view_wifi}) public void onRetry(View v){
		// The loading view is shown before the request starts, and the new handler replaces the
		// one held before.
		mViewModel.showViewLoading();
		mLoadHandler = new LoaderModel(this, http, mHandler, Constants.URL_SETTING_RECOMMEND).LoadData();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_recommend);
		ViewUtils.inject(this);
		mTitleTxt.setText(R.string.page_setting_recommend_title);

		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list has no header views, so the position indexes mApps directly.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mApps.optJSONObject(position).optString("url"))));
			}
		});

		mViewModel = new ViewModel(this, findViewById(android.R.id.content));
		// The first load goes through the retry path with no view, since onRetry does not read its
		// argument.
		onRetry(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The request may still be running; its reply must not reach a destroyed page.
		if(mLoadHandler != null){
			mLoadHandler.cancel();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SettingRecommendActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SettingRecommendActivity");
		MobclickAgent.onPause(this);
	}

}
