package com.baidu.mobads;

/**
 * Stand-in for the Baidu Mobads interstitial ad listener (the ad service is not rebuilt).
 */
public interface InterstitialAdListener
{
	void onAdClick(InterstitialAd ad);

	void onAdDismissed();

	void onAdFailed(String message);

	void onAdPresent();

	void onAdReady();
}
