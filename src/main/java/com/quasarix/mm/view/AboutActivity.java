/*
 * Shows a title, the version name read from the package manager and a picture that Glide loads
 * from Constants.URL_ABOUT_PIC, with a close button that finishes the activity.
 */
package com.quasarix.mm.view;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.quasarix.mm.BaseActivity;
import com.quasarix.mm.R;
import com.quasarix.mm.model.Constants;
import com.umeng.analytics.MobclickAgent;

/**
 * Shows the app's version name and the about picture from the server.
 */
public class AboutActivity extends BaseActivity {

	@ViewInject(R.id.title_title) private TextView mTitleTxt;
	@ViewInject(R.id.about_version) private TextView mVersion;
	@ViewInject(R.id.about_pic) private ImageView mPic;

	@OnClick(R.id.title_close) public void onFinish(View v){
		this.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		// Injection must follow setContentView, because the @ViewInject fields and the @OnClick
		// method are looked up in the layout just set.
		ViewUtils.inject(this);
		mTitleTxt.setText(R.string.page_about_title);
		try {
			mVersion.setText(getString(R.string.page_about_version, getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Glide.with(this).load(Constants.URL_ABOUT_PIC).into(mPic);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The page start here and the page end in onPause bracket each visible span of this screen
		// for Umeng analytics.
		MobclickAgent.onPageStart("AboutActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("AboutActivity");
		MobclickAgent.onPause(this);
	}

}
