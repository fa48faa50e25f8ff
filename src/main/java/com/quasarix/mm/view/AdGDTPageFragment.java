package com.quasarix.mm.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quasarix.mm.BaseAdFragment;
import com.quasarix.mm.R;
import com.quasarix.mm.utils.Helper;
import com.qq.e.ads.interstitial.AbstractInterstitialADListener;
import com.qq.e.ads.interstitial.InterstitialAD;

/**
 * A simple {@link Fragment} subclass. Use the
 * {@link AdGDTPageFragment#newInstance} factory method to create an instance
 * of this fragment.
 * 
 */
public class AdGDTPageFragment extends BaseAdFragment implements View.OnClickListener{
	InterstitialAD iad;
	/**
	 * Use this factory method to create a new instance of this fragment using the
	 * provided parameters.
	 * 
	 * @return A new instance of fragment ADFragment.
	 */
	public static AdGDTPageFragment newInstance() {
		Bundle args = new Bundle();
		AdGDTPageFragment fragment = new AdGDTPageFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public AdGDTPageFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle saveInstanceState) {
		View v = inflater.inflate(R.layout.fragment_ad_gdt_page, parent, false);
		// A page made visible before its view existed shows its ad now.
		if(getUserVisibleHint()){
			showAD();
		}
		return v;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Loads and shows an interstitial each time the fragment becomes visible, for example on
		// pager swipes. Before the view exists there is no activity yet; onCreateView shows it.
		if(isVisibleToUser && getView() != null){
			showAD();
		}
	}
	
	@Override
	public void onClick(View v) {
		
	}

	private void showAD() {
		Helper.log("showAD");
		/*
		 * 插屏显示在activity里，因此此处是传入activity的context 注意appId和popId
		 */
		iad = getIAD();
		iad.setADListener(new AbstractInterstitialADListener() {
			@Override
			public void onNoAD(int arg0) {
				try {
					Helper.log("LoadInterstitialAd Fail:" + arg0);
				} catch (Exception e) {
				}
			}
			@Override
			public void onADReceive() {
				try {
					iad.show();
				} catch (Exception e) {
				}
			}
		});
		iad.loadAD();
	}

	private void showAsPopup() {
		iad = getIAD();
		iad.setADListener(new AbstractInterstitialADListener() {
			@Override
			public void onNoAD(int arg0) {
				try {
					Helper.log("LoadInterstitialAd Fail:" + arg0);
				} catch (Exception e) {
				}
			}
			@Override
			public void onADReceive() {
				try {
					iad.showAsPopupWindow();
				} catch (Exception e) {
				}
			}
		});
		iad.loadAD();
	}
	private void closeAsPopup() {
		iad.closePopupWindow();
	}

	/**
	 * Lazily created, so it needs an attached activity the first time it is called.
	 */
	private InterstitialAD getIAD() {
		if (iad == null) {
			iad = new InterstitialAD(getActivity(), "YOUR_GDT_APP_ID", "YOUR_GDT_INTERSTITIAL_POS_ID");
		}
		return iad;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			if (iad != null) {
				// The popup is closed before the ad is destroyed, and errors are ignored.
				iad.closePopupWindow();
				iad.destory();
				iad = null;
			}
		} catch (Exception e) {
		}
		
	}
}
