package com.baidu.mobads;

/**
 * Stand-in for the Baidu Mobads ad sizes (the ad service is not rebuilt).
 */
public enum AdSize
{
	InterstitialForVideoPausePlay
}
