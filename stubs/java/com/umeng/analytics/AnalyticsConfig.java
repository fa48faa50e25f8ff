package com.umeng.analytics;

/**
 * Stand-in for Umeng analytics' AnalyticsConfig: the setting is accepted and has no effect.
 */
public class AnalyticsConfig
{
	public static void enableEncrypt(boolean enable)
	{
	}
}
