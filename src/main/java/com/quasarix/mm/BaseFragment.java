package com.quasarix.mm;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;

/**
 * Base of the content fragments: the http client and the database, ready once super.onCreate
 * returns (subclasses use them from onCreateView on).
 */
public class BaseFragment extends Fragment {
	protected HttpUtils http;
	protected DbUtils db;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		http = new HttpUtils();
		// The fragment is attached by onCreate, so getActivity() gives the host that the database
		// is opened with.
		db = DbUtils.create(getActivity());
	}
}
