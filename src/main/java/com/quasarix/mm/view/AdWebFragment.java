package com.quasarix.mm.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quasarix.mm.BaseAdFragment;
import com.quasarix.mm.R;
import com.quasarix.mm.utils.Helper;

/**
 * The app's own ad (ad type 2): shows the ad page at the given address in a WebView. Used for
 * the launch, page and bar placements; the launch screen leaves by its own timer.
 */
public class AdWebFragment extends BaseAdFragment {
	private static final String ARG_URL = "url";

	private WebView mWebView;

	public static AdWebFragment newInstance(String url) {
		Bundle args = new Bundle();
		args.putString(ARG_URL, url);
		AdWebFragment fragment = new AdWebFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The system re-creates fragments through this public no-argument constructor.
	 */
	public AdWebFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle saveInstanceState) {
		View v = inflater.inflate(R.layout.fragment_ad_web, parent, false);
		mWebView = (WebView) v.findViewById(R.id.ad_web);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// pages the ad opens stay in this view
		mWebView.setWebViewClient(new WebViewClient());
		// Arguments are set only by newInstance, so the fragment must be made through it.
		String url = getArguments().getString(ARG_URL);
		Helper.log("AdWeb " + url);
		mWebView.loadUrl(url);
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// onCreateView builds a new WebView each time, so each one is destroyed along with its
		// view.
		mWebView.destroy();
	}
}
