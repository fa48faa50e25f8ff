// Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves.
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One request over HttpURLConnection (so the JVM's http proxy settings apply), run on a worker
 * thread; its callbacks are posted to the main thread and dropped once cancelled.
 */
public class HttpHandler<T> implements Runnable
{
	private final Handler mMain = new Handler(Looper.getMainLooper());
	private final String mMethod;
	private final String mUrl;
	private final File mTarget;
	private final RequestCallBack<T> mCallBack;
	private volatile boolean mCancelled;
	private volatile HttpURLConnection mConn;

	public HttpHandler(String method, String url, File target, RequestCallBack<T> callBack)
	{
		mMethod = method;
		mUrl = url;
		mTarget = target;
		mCallBack = callBack;
	}

	/** Stops the transfer; no callback runs after this. */
	public void cancel()
	{
		mCancelled = true;
		HttpURLConnection conn = mConn;
		if (conn != null)
		{
			conn.disconnect();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void run()
	{
		post(() -> mCallBack.onStart());
		try
		{
			HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
			mConn = conn;
			conn.setRequestMethod(mMethod);
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			int code = conn.getResponseCode();
			if (code < 200 || code > 299)
			{
				String msg = code + " " + conn.getResponseMessage();
				post(() -> mCallBack.onFailure(new HttpException(msg, null), msg));
				return;
			}
			long total = conn.getContentLengthLong();
			OutputStream out;
			if (mTarget != null)
			{
				mTarget.getAbsoluteFile().getParentFile().mkdirs();
				out = new FileOutputStream(mTarget);
			} else
			{
				out = new ByteArrayOutputStream();
			}
			try (InputStream in = conn.getInputStream(); OutputStream o = out)
			{
				byte[] buf = new byte[8192];
				long current = 0;
				int n;
				while (!mCancelled && (n = in.read(buf)) != -1)
				{
					o.write(buf, 0, n);
					current += n;
					final long done = current;
					// Progress is posted after every buffer here, while xUtils 2 throttles
					// onLoading to the callback's rate.
					post(() -> mCallBack.onLoading(total, done, false));
				}
			}
			Object result = mTarget != null ? mTarget : ((ByteArrayOutputStream) out).toString("UTF-8");
			post(() -> mCallBack.onSuccess(new ResponseInfo<T>((T) result)));
		} catch (IOException e)
		{
			post(() -> mCallBack.onFailure(new HttpException(e.toString(), e), e.toString()));
		}
	}

	private void post(final Runnable r)
	{
		mMain.post(() ->
		{
			if (!mCancelled)
			{
				r.run();
			}
		});
	}
}
