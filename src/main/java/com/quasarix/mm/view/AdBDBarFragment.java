/*
 * Puts a new Baidu AdView into the bannerContainer of its layout each time its view is made, and
 * logs the ad's show and failure callbacks. The ad view held in the field is destroyed with the
 * fragment.
 */
package com.quasarix.mm.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mobads.AdView;
import com.baidu.mobads.AdViewListener;
import com.quasarix.mm.BaseAdFragment;
import com.quasarix.mm.R;
import com.quasarix.mm.utils.Helper;

/**
 * Baidu bar ad (ad type 1): a Baidu banner in bannerContainer, like AdGDTBarFragment.
 */
public class AdBDBarFragment extends BaseAdFragment {
	private AdView mAdView;

	public static AdBDBarFragment newInstance() {
		// The arguments bundle carries nothing, because the fragment takes no parameters.
		Bundle args = new Bundle();
		AdBDBarFragment fragment = new AdBDBarFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public AdBDBarFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle saveInstanceState) {
		View v = inflater.inflate(R.layout.fragment_ad_bd_bar, parent, false);
		ViewGroup bannerContainer = (ViewGroup) v.findViewById(R.id.bannerContainer);
		mAdView = new AdView(getActivity(), "");
		mAdView.setListener(new AdViewListener() {
			@Override
			public void onAdShow() {
				Helper.log("BD Banner onAdShow");
			}

			@Override
			public void onAdFailed(String message) {
				// the container stays empty
				Helper.log("BD Banner onAdFailed " + message);
			}
		});
		bannerContainer.addView(mAdView);
		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mAdView != null) {
			// Clearing the field after destroying the view makes any later call skip the destroy.
			mAdView.destroy();
			mAdView = null;
		}
	}
}
