/*
 * Hosts a Baidu video-pause interstitial ad inside a centered box sized from the screen width.
 * onCreateView builds the box, creates the ad, registers a listener and starts loading. The ad is
 * placed into the box only when onAdReady fires, and onDestroy releases it.
 */
package com.quasarix.mm.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.baidu.mobads.AdSize;
import com.baidu.mobads.InterstitialAd;
import com.baidu.mobads.InterstitialAdListener;
import com.quasarix.mm.BaseAdFragment;
import com.quasarix.mm.R;
import com.quasarix.mm.utils.Helper;
import com.quasarix.mm.utils.ViewUtil;

/**
 * A simple {@link Fragment} subclass. Use the
 * {@link AdBDPageFragment#newInstance} factory method to create an instance
 * of this fragment.
 * 
 */
public class AdBDPageFragment extends BaseAdFragment {
	private RelativeLayout.LayoutParams reLayoutParams;
	/**
	 * Created in onCreateView and read later by onAdReady as the parent the ad is shown in.
	 */
	RelativeLayout relativeLayout;
	private InterstitialAd ad;

	/**
	 * Use this factory method to create a new instance of this fragment using the
	 * provided parameters.
	 * 
	 * @return A new instance of fragment ADFragment.
	 */
	public static AdBDPageFragment newInstance() {
		Bundle args = new Bundle();
		AdBDPageFragment fragment = new AdBDPageFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public AdBDPageFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle saveInstanceState) {
		View v = inflater.inflate(R.layout.fragment_ad_bd_page, parent, false);
		RelativeLayout parentLayout = (RelativeLayout) v.findViewById(R.id.ad_container);
		relativeLayout = new RelativeLayout(getActivity());

		double w = ViewUtil.getScreenWidth(getActivity());
		
		// The box is 85% of the screen width with a 4:3 ratio; on a 1080 px wide screen it is 918
		// by 688.
		reLayoutParams = new RelativeLayout.LayoutParams((int) (w * 0.85), (int) (w * 0.85 * 0.75));
		reLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		parentLayout.addView(relativeLayout, reLayoutParams);
		
		createZanTingYeAd();
		return v;
	}

	private void createZanTingYeAd() {
		//打开视频暂停页的广告
		ad = new InterstitialAd(getActivity(), AdSize.InterstitialForVideoPausePlay, "");
		ad.setListener(new InterstitialAdListener() {
			@Override
			public void onAdClick(InterstitialAd arg0) {
				Helper.log("onAdClick");
			}

			/** 广告消失 */
			@Override
			public void onAdDismissed() {
				Helper.log("Paus onAdDismissed");
			}

			/** 广告加载失败 */
			@Override
			public void onAdFailed(String arg0) {
				Helper.log("Paus onAdFailed");
			}

			@Override
			public void onAdPresent() {
				Helper.log("Paus onAdPresent");
			}

			@Override
			public void onAdReady() {
				try {
					Helper.log("Paus onAdReady");
					// Exceptions while showing are swallowed, for example when the fragment has
					// already detached and getActivity() returns null.
					ad.showAdInParentForVideoApp(getActivity(), relativeLayout);
				} catch (Exception e) {

				}

			}
		});

		// 加载广告
		ad.loadAdForVideoApp(ViewUtil.getRealLength(getActivity(), 400), ViewUtil.getRealLength(getActivity(), 300));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// The null check and the reset to null make a repeat call harmless, and errors raised
			// by destroy are ignored.
			if (ad != null) {
				ad.destroy();
				ad = null;
			}
		} catch (Exception e) {
		}
	}
}
