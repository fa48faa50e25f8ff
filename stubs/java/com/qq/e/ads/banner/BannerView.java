package com.qq.e.ads.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * Stand-in for the GDT (Tencent) banner view (the ad service is not rebuilt): an empty view
 * whose load answers on the main thread that no ad was filled.
 */
public class BannerView extends FrameLayout
{
	private AbstractBannerADListener mListener;

	public BannerView(Activity activity, ADSize size, String appId, String posId)
	{
		super(activity);
	}

	public void setRefresh(int seconds)
	{
	}

	public void setADListener(AbstractBannerADListener listener)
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

	public void destroy()
	{
		mListener = null;
	}
}
