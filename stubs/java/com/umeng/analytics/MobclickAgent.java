package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for Umeng analytics' MobclickAgent: page and session events are accepted and
 * nothing is recorded or sent.
 */
public class MobclickAgent
{
	public static void updateOnlineConfig(Context context)
	{
	}

	public static void onPageStart(String page)
	{
	}

	public static void onPageEnd(String page)
	{
	}

	public static void onResume(Context context)
	{
	}

	public static void onPause(Context context)
	{
	}
}
