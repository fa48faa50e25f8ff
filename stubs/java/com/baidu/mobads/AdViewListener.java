package com.baidu.mobads;

/**
 * Stand-in for the Baidu Mobads banner listener (the ad service is not rebuilt).
 */
public interface AdViewListener
{
	void onAdShow();

	void onAdFailed(String message);
}
