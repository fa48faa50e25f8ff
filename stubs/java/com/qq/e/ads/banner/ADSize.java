package com.qq.e.ads.banner;

/**
 * Stand-in for the GDT (Tencent) banner sizes (the ad service is not rebuilt).
 */
public enum ADSize
{
	BANNER
}
