package com.baidu.mobads;

/**
 * Stand-in for the Baidu Mobads splash ad listener (the ad service is not rebuilt).
 */
public interface SplashAdListener
{
	void onAdDismissed();

	void onAdFailed(String message);

	void onAdPresent();

	void onAdClick();
}
