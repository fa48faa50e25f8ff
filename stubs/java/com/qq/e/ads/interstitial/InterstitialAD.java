package com.qq.e.ads.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the GDT (Tencent) interstitial ad (the ad service is not rebuilt): each load
 * answers on the main thread that no ad was filled; showing and closing do nothing.
 */
public class InterstitialAD
{
	private AbstractInterstitialADListener mListener;

	public InterstitialAD(Activity activity, String appId, String posId)
	{
	}

	public void setADListener(AbstractInterstitialADListener listener)
	{
		mListener = listener;
	}

	public void loadAD()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (mListener != null)
				{
					mListener.onNoAD(501);
				}
			}
		});
	}

	public void show()
	{
	}

	public void showAsPopupWindow()
	{
	}

	public void closePopupWindow()
	{
	}

	public void destory()
	{
		mListener = null;
	}
}
