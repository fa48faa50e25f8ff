// Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves.
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;

/** Starts each request on its own worker thread (see HttpHandler). */
public class HttpUtils
{
	/** Fetches the body of url as text. */
	public HttpHandler<String> send(HttpRequest.HttpMethod method, String url, RequestCallBack<String> callBack)
	{
		return start(new HttpHandler<String>(method.name(), url, null, callBack));
	}

	/** Writes the body of url to target; the resume and rename flags are ignored. */
	public HttpHandler<File> download(String url, String target, RequestParams params,
			boolean autoResume, boolean autoRename, RequestCallBack<File> callBack)
	{
		return start(new HttpHandler<File>("GET", url, new File(target), callBack));
	}

	private <T> HttpHandler<T> start(HttpHandler<T> handler)
	{
		// This stub uses one thread per request; xUtils 2 uses a bounded pool.
		new Thread(handler).start();
		return handler;
	}
}
