package com.baidu.mobads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

/**
 * Stand-in for the Baidu Mobads interstitial (pause page) ad (the ad service is not rebuilt):
 * each load answers on the main thread that no ad was filled, so onAdReady never comes.
 */
public class InterstitialAd
{
	private InterstitialAdListener mListener;

	public InterstitialAd(Context context, AdSize size, String adPlaceId)
	{
	}

	public void setListener(InterstitialAdListener listener)
	{
		mListener = listener;
	}

	public void loadAdForVideoApp(int width, int height)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (mListener != null)
				{
					mListener.onAdFailed("no ad filled");
				}
			}
		});
	}

	public void showAdInParentForVideoApp(Activity activity, RelativeLayout parent)
	{
	}

	public void destroy()
	{
		mListener = null;
	}
}
