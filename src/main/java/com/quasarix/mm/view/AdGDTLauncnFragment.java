package com.quasarix.mm.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quasarix.mm.BaseAdFragment;
import com.quasarix.mm.R;
import com.quasarix.mm.utils.Helper;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;

/**
 * A simple {@link Fragment} subclass. Activities that contain this fragment
 * must implement the {@link AdGDTLauncnFragment.Callbacks} interface to handle
 * interaction events. Use the {@link AdGDTLauncnFragment#newInstance} factory
 * method to create an instance of this fragment.
 * 
 */
public class AdGDTLauncnFragment extends BaseAdFragment
		implements SplashADListener {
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
		mCallbacks = null;
	}

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment ADFragment.
	 */
	public static AdGDTLauncnFragment newInstance() {
		Bundle args = new Bundle();
		AdGDTLauncnFragment fragment = new AdGDTLauncnFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public AdGDTLauncnFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle saveInstanceState) {
		View v = inflater.inflate(R.layout.fragment_ad_gdt_launch, parent, false);
		container = (ViewGroup) v.findViewById(R.id.splash_container);

		// Creating SplashAD starts the ad, and its events come back through this fragment's
		// listener methods.
		splashAD = new SplashAD(getActivity(), container, "YOUR_GDT_APP_ID", "YOUR_GDT_SPLASH_POS_ID", this);

		return v;
	}

	/**
	 * Callbacks after detach throw NullPointerException on mCallbacks, which is caught and logged.
	 */
	@Override
	public void onADDismissed() {
		try {
			mCallbacks.onADDismissed();
		} catch (Exception e) {
			Helper.log(e.getMessage());
		}
	}

	@Override
	public void onADPresent() {
		try {
			mCallbacks.onADPresent();
		} catch (Exception e) {
			Helper.log(e.getMessage());
			
		}
	}

	@Override
	public void onNoAD(int errorCode) {
		try {
			mCallbacks.onNoAD(errorCode);
		} catch (Exception e) {
			Helper.log(e.getMessage());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public interface Callbacks {
		void onADDismissed();
		void onADPresent();
		void onNoAD(int errorCode);
	}

}
