package com.qq.e.ads.splash;

/**
 * Stand-in for the GDT (Tencent) splash ad listener (the ad service is not rebuilt).
 */
public interface SplashADListener
{
	void onADDismissed();

	void onADPresent();

	void onNoAD(int errorCode);
}
