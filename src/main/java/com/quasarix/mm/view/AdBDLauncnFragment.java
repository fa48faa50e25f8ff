package com.quasarix.mm.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.baidu.mobads.SplashAd;
import com.baidu.mobads.SplashAdListener;
import com.quasarix.mm.BaseAdFragment;
import com.quasarix.mm.R;
import com.quasarix.mm.utils.Helper;
import com.qq.e.ads.splash.SplashAD;

/**
 * A simple {@link Fragment} subclass. Activities that contain this fragment
 * must implement the {@link AdBDLauncnFragment.Callbacks} interface to handle
 * interaction events. Use the {@link AdBDLauncnFragment#newInstance} factory
 * method to create an instance of this fragment.
 * 
 */
public class AdBDLauncnFragment extends BaseAdFragment{
	private SplashAD splashAD;
	private ViewGroup container;
	private Callbacks mCallbacks;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement Callbacks, or attaching throws ClassCastException.
		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// This is cleared on detach. A late ad callback then throws NullPointerException, which
		// the try blocks catch and log.
		mCallbacks = null;
	}

	/**
	 * Use this factory method to create a new instance of this fragment using the
	 * provided parameters.
	 * 
	 * @return A new instance of fragment ADFragment.
	 */
	public static AdBDLauncnFragment newInstance() {
		Bundle args = new Bundle();
		AdBDLauncnFragment fragment = new AdBDLauncnFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public AdBDLauncnFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle saveInstanceState) {
		View v = inflater.inflate(R.layout.fragment_ad_bd_launch, parent, false);
		RelativeLayout adsParent = (RelativeLayout) v.findViewById(R.id.splash_container);
		// Each ad event is forwarded to the host. Exceptions are swallowed so that ad callbacks
		// cannot crash the activity.
		SplashAdListener listener = new SplashAdListener() {
			@Override
			public void onAdDismissed() {
				try {
					Helper.log("RSplashActivityonAdDismissed");
					mCallbacks.onADDismissed();
				} catch (Exception e) {
					Helper.log(e.getMessage());
				}
			}

			@Override
			public void onAdFailed(String message) {
				try {
					Helper.log("RSplashActivityonAdFailed");
					mCallbacks.onNoAD(message);
				} catch (Exception e) {
					Helper.log(e.getMessage());
				}
			}

			@Override
			public void onAdPresent() {
				try {
					Helper.log("RSplashActivityonAdPresent");
					mCallbacks.onADPresent();
				} catch (Exception e) {
					Helper.log(e.getMessage());
				}
			}

			@Override
			public void onAdClick() {
				try {
					Helper.log("RSplashActivityonAdClick");
				} catch (Exception e) {
					Helper.log(e.getMessage());
				}
			}
		};

		// 开屏广告,展示在adsParent容器中
		new SplashAd(getActivity(), adsParent, listener, "", true, SplashAd.SplashType.REAL_TIME);
		
		return v;
	}
	

	public interface Callbacks {
		void onNoAD(String msg);
		void onADDismissed();
		void onADPresent();
	}
}
