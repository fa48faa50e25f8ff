package com.baidu.mobads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

/**
 * Stand-in for the Baidu Mobads banner view (the ad service is not rebuilt): an empty view
 * whose request, made on creation, answers on the main thread that no ad was filled.
 */
public class AdView extends RelativeLayout
{
	private AdViewListener mListener;

	public AdView(Context context, String adPlaceId)
	{
		super(context);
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

	public void setListener(AdViewListener listener)
	{
		mListener = listener;
	}

	public void destroy()
	{
		mListener = null;
	}
}
