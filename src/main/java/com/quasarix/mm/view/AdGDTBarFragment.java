package com.quasarix.mm.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quasarix.mm.BaseAdFragment;
import com.quasarix.mm.R;
import com.quasarix.mm.utils.Helper;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;

/**
 * A simple {@link Fragment} subclass. Use the
 * {@link AdGDTBarFragment#newInstance} factory method to create an instance
 * of this fragment.
 * 
 */
public class AdGDTBarFragment extends BaseAdFragment implements View.OnClickListener {
	BannerView bv;
	ViewGroup bannerContainer;

	/**
	 * Use this factory method to create a new instance of this fragment using the
	 * provided parameters.
	 * 
	 * @return A new instance of fragment ADFragment.
	 */
	public static AdGDTBarFragment newInstance() {
		Bundle args = new Bundle();
		AdGDTBarFragment fragment = new AdGDTBarFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public AdGDTBarFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle saveInstanceState) {
		View v = inflater.inflate(R.layout.fragment_ad_gdt_bar, parent, false);
		bannerContainer = (ViewGroup) v.findViewById(R.id.bannerContainer);
		try {
			initBanner();
			// Any failure during setup or loading is swallowed and leaves the container empty.
			bv.loadAD();
		} catch (Exception e) {
		}

		return v;
	}

	private void initBanner() {
		
		// 第二个参数传入BannerView的宽高，单位是dp,代表广告条的尺寸
		bv = new BannerView(getActivity(), ADSize.BANNER, "YOUR_GDT_APP_ID", "YOUR_GDT_BANNER_POS_ID");
		
		// 设置广告轮播时间，为0或30~120之间的数字，单位为s,0标识不自动轮播
		bv.setRefresh(30);
		
		bv.setADListener(new AbstractBannerADListener() {

			@Override
			public void onNoAD(int arg0) {
				try {
					Helper.log("BannerNoAD Code=" + arg0);
				} catch (Exception e) {
				}
			}
			@Override
			public void onADReceiv() {
				try {
					Helper.log("ONBannerReceive");
				} catch (Exception e) {
				}
			}
		});
		/*
		 * 将广告条加入到容器中
		 */
		bannerContainer.addView(bv);
	}

	@Override
	public void onClick(View v) {

	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The banner is released on destroy and nulled so a repeat call does nothing.
		if(bv!=null){
			try {
				bv.destroy();
				bv=null;
			} catch (Exception e) {
			}
		}
	  }
}
