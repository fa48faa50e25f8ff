package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

/**
 * Stand-in for the GDT (Tencent) splash ad (the ad service is not rebuilt): creating it
 * requests an ad, and the answer, posted on the main thread, is always that none was filled.
 */
public class SplashAD
{
	public SplashAD(Activity activity, ViewGroup container, String appId, String posId, final SplashADListener listener)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onNoAD(501);
			}
		});
	}
}
