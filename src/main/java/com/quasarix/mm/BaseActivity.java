package com.quasarix.mm;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Base of every activity: gives subclasses the http client and the database, both ready once
 * super.onCreate returns, and initialises Universal Image Loader once for the app.
 */
public class BaseActivity extends FragmentActivity {
	protected HttpUtils http;
	protected DbUtils db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		http = new HttpUtils();
		db = DbUtils.create(this);
		// The image loader is shared by the whole process, so only the first activity to reach
		// this point configures it. Later activities skip it.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		}
	}
}
