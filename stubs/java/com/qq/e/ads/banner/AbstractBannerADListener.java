package com.qq.e.ads.banner;

/**
 * Stand-in for the GDT (Tencent) banner listener (the ad service is not rebuilt).
 */
public abstract class AbstractBannerADListener
{
	public abstract void onNoAD(int errorCode);

	public abstract void onADReceiv();
}
