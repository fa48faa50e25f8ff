package com.baidu.mobads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

/**
 * Stand-in for the Baidu Mobads splash ad (the ad service is not rebuilt): creating it
 * requests an ad, and the answer, posted on the main thread, is always that none was filled.
 */
public class SplashAd
{
	public enum SplashType
	{
		REAL_TIME
	}

	public SplashAd(Context context, ViewGroup container, final SplashAdListener listener, String adPlaceId, boolean canClick, SplashType type)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onAdFailed("no ad filled");
			}
		});
	}
}
