package com.quasarix.mm.utils;

import java.io.File;
import java.util.Locale;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Logging, network state and the app's folders.
 */
public class Helper {
	private static final String TAG = "quasarix";

	public static void log(Object o) {
		Log.d(TAG, String.valueOf(o));
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	/** Whether the active network is a mobile (not Wi-Fi) one. */
	public static boolean is3G(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		// Wi-Fi, any other type and no connection at all all give false.
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	public static String getCachePath(Context context) {
		return context.getCacheDir().getPath();
	}

	/** The folder downloaded photos go to, made if absent. */
	public static File getDownloadPath(Context context) {
		File dir = context.getExternalFilesDir(null);
		// getExternalFilesDir gives null when shared storage is not mounted. Internal storage is
		// used then.
		if (dir == null) {
			dir = context.getFilesDir();
		}
		File file = new File(dir, "download");
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	/** Size of a file or folder in megabytes, e.g. "1.50". */
	public static String getFolderSize(File file) {
		// 1048576 is 1024 * 1024; for example, 1572864 bytes gives "1.50". Locale.US keeps a dot
		// as the decimal mark on every device.
		return String.format(Locale.US, "%.2f", getSize(file) / 1048576.0);
	}

	private static long getSize(File file) {
		if (!file.isDirectory()) {
			return file.length();
		}
		long size = 0;
		File[] files = file.listFiles();
		// listFiles gives null when a folder cannot be read. Such a folder counts as 0 bytes.
		if (files != null) {
			for (File f : files) {
				size += getSize(f);
			}
		}
		return size;
	}
}
