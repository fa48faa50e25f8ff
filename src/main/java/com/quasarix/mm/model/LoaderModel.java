/*
 * Issues HTTP GET requests through xUtils and reports each stage to an Android Handler as
 * messages: what is a LOAD_* code, arg1 echoes the caller's type tag, and obj carries the payload.
 * Every overload fills in defaults and funnels into the six-argument LoadData. A response must be
 * a JSON object with a "status" field; status 0 is reported as a failure carrying the "data" text.
 * Any other status delivers "data" either as a list of Gson-mapped objects of the given class or
 * as a raw string. The context, HttpUtils and Handler are shared across all calls, and the
 * constructor URL is used only by overloads that take no url.
 */
package com.quasarix.mm.model;

import android.content.Context;
import android.os.Handler;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.quasarix.mm.utils.Helper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoaderModel
{
	// 加载状态
	public static final int LOAD_DATA_LOADING = 100;
	/**
	 * Handler message codes; LOAD_MORE_SUCCESS is never sent unless a caller passes it as
	 * successFlag, and none of the overloads here do.
	 */
	public static final int LOAD_DATA_SUCCESS = 101;
	public static final int LOAD_MORE_SUCCESS = 102;
	public static final int LOAD_DATA_FAILURE = 103;
	public static final int LOAD_DATA_EXCEPTION = 104;
	public static final int LOAD_Wifi_EXCEPTION = 105;
	public static final int LOAD_DATA_NOMORE = 106;
	public static final int LOAD_DATA_EMPTY = 107;
	// 加载方式
	public static final boolean LOAD_DATA_QUIET = false;
	/**
	 * A null data string means "parse the network response"; LOAD_FLAG_NONE doubles as the default
	 * type tag and as the successFlag meaning "use LOAD_DATA_SUCCESS".
	 */
	public static final String LOAD_DATA_NONE = null;
	public static final int LOAD_FLAG_NONE = 0;
	// 数据状态
	public final static int DATA_STATUS_SUCCESS = 1;
	/**
	 * Any parsed status other than 0 follows the success path, not only 1.
	 */
	public final static int DATA_STATUS_FAILURE = 0;
	// JSON字段
	public final static String DATA_FIELD_CURRENT_PAGE = "currentPage";
	public final static String DATA_FIELD_TOTAL_PAGE = "totalPage";
	public final static String DATA_FIELD_DATA = "data";
	public final static String DATA_FIELD_STATUS = "status";

	private Handler mHandler;
	private HttpUtils mHttp;
	private Context mContext;
	/**
	 * Stays null when the three-argument constructor is used, so LoadData() and LoadData(int)
	 * would then pass a null URL.
	 */
	private String mUrl;

	public LoaderModel(Context context, HttpUtils http, Handler hanlder, String url)
	{
		this.mContext = context;
		this.mHttp = http;
		this.mHandler = hanlder;
		this.mUrl = url;
	}

	public LoaderModel(Context context, HttpUtils http, Handler hanlder)
	{
		this.mContext = context;
		this.mHttp = http;
		this.mHandler = hanlder;
	}

	public HttpHandler LoadData(int type)
	{
		return LoadData(type, this.mUrl);
	}
	
	public HttpHandler LoadData()
	{
		return LoadData(LOAD_FLAG_NONE, this.mUrl);
	}

	public HttpHandler LoadData(String url)
	{
		return LoadData(LOAD_FLAG_NONE, url);
	}

	public HttpHandler LoadData(String url, Class oClass )
	{
		// LOAD_DATA_QUIET is false, so these default calls do post loading, error and empty
		// messages.
		return LoadData(LOAD_FLAG_NONE, url, LOAD_DATA_QUIET, LOAD_FLAG_NONE,
				LOAD_DATA_NONE, oClass);
	}

	public HttpHandler LoadData(String url, String data)
	{
		return LoadData(LOAD_FLAG_NONE, url,data);
	}

	public HttpHandler LoadData(String url, String data, Class oClass)
	{
		return LoadData(LOAD_FLAG_NONE, url, LOAD_DATA_QUIET, LOAD_FLAG_NONE,
				data,oClass);
	}

	/***
	 * 
	 * @param type
	 *            标记加载类型
	 * @param url
	 *            加载网址
	 * @param oClass
	 *            需要解析的类型
	 * @return
	 */
	public HttpHandler LoadData(int type, String url, String data, Class oClass)
	{
		return LoadData(type, url, LOAD_DATA_QUIET, LOAD_FLAG_NONE, data,oClass);
	}

	public HttpHandler LoadData(int type, String url)
	{
		// Passing LOAD_DATA_NONE (null) makes the success handler parse the fetched body.
		return LoadData(type, url, LOAD_DATA_NONE);
	}

	public HttpHandler LoadData(int type, String url, String data)
	{
		return LoadData(type, url, LOAD_DATA_QUIET,LOAD_FLAG_NONE, data, null);
	}

	public HttpHandler LoadData(int type, String url, boolean isQuiet, String data)
	{
		return LoadData(type, url, isQuiet, LOAD_FLAG_NONE, data, null);
	}

	/***
	 * 
	 * @param type
	 *            标记加载类型
	 * @param url
	 *            加载网址
	 * @param isQuiet
	 *            是否加载时不显示Loading 动画
	 * @param data
	 *            用于本地解析的字符串
	 * @param oClass
	 *            需要解析的类型
	 * @return
	 */
	public HttpHandler LoadData(final int type, String url,
			final boolean isQuiet, final int successFlag, final String data,
			final Class oClass)
	{
		Helper.log(url);
		// 无网络
		HttpHandler mLoadHandler = null;

		// When offline, no request is made: at most a LOAD_Wifi_EXCEPTION message is posted, and
		// the method returns null.
		if (!Helper.isNetworkAvailable(this.mContext))
		{
			if (!isQuiet)
			{
				mHandler.sendMessage(mHandler
						.obtainMessage(LOAD_Wifi_EXCEPTION, type, 0, null));
			}
		} else
		{
			// 有网络时
			mLoadHandler = mHttp.send(HttpRequest.HttpMethod.GET, url,
					new RequestCallBack<String>()
					{
						@Override
						public void onStart()
						{
							// isQuiet suppresses the loading, failure, empty and no-more messages,
							// and also the string-path result.
							if (!isQuiet)
							{
								mHandler.sendMessage(mHandler.obtainMessage(
										LOAD_DATA_LOADING, type, 0, null));
							}
						}

						@Override
						public void onLoading(long total, long current,
								boolean isUploading)
						{
						}

						@Override
						public void onFailure(HttpException error, String msg)
						{
							if (!isQuiet)
							{
								mHandler.sendMessage(mHandler.obtainMessage(
										LOAD_DATA_EXCEPTION, type, 0, null));
							}
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo)
						{
							// 如果手动调用解析方法，则不需要网络加载
							String mData;
							// A non-null data string replaces the fetched body, but the GET is
							// still sent and only its completion triggers parsing.
							if(data != null)
							{
								mData = data;
							}else
							{
								mData = responseInfo.result;
							}
							
							int mSuccessFlag;
							// For example, successFlag 0 reports results as LOAD_DATA_SUCCESS
							// (101), while LOAD_MORE_SUCCESS (102) is passed through unchanged.
							if(successFlag == 0)
							{
								mSuccessFlag = LOAD_DATA_SUCCESS;
							}else
							{
								mSuccessFlag = successFlag;
							}

							// 正常解析
							try
							{
								JSONObject jsonObject = new JSONObject(mData);

								// Status is read as a string and then converted, so a non-numeric
								// or missing status throws and ends in the catch below.
								int status = Integer.valueOf(jsonObject
										.getString(DATA_FIELD_STATUS));

								if (status == DATA_STATUS_FAILURE)
								{
									String msg = jsonObject.getString(DATA_FIELD_DATA);
									if (!isQuiet)
									{
										mHandler.sendMessage(mHandler
												.obtainMessage(LOAD_DATA_FAILURE, type, 0, msg));
									}
								}

								// 需要转换成JavaBean

								else
								{
									// With a target class, "data" must be an array; each element
									// is re-serialised and mapped by Gson into one list entry.
									if (oClass != null)
									{
										
										JSONArray jsonArray = jsonObject
												.getJSONArray(DATA_FIELD_DATA);
										List<Object> list = new ArrayList<Object>();

										for (int i = 0; i < jsonArray.length(); i++)
										{
											JSONObject jsonObject1 = jsonArray
													.getJSONObject(i);
											Gson mGson = new Gson();
											Object object = mGson.fromJson(
													jsonObject1.toString(),
													oClass);
											list.add(object);
										}

										// 添加EMPTY处理
										if(list.size() >=1)
										{
											// A non-empty list is posted even when quiet, so quiet
											// loads with a class still deliver data.
											mHandler.sendMessage(mHandler
													.obtainMessage(mSuccessFlag, type, 0, list));
										}else
										{
											if (!isQuiet)
											{
												mHandler.sendMessage(mHandler
														.obtainMessage(LOAD_DATA_EMPTY, type, 0, null));
											}
										}
										

										// 解析分页
										int totalPage = jsonObject.optInt(
												DATA_FIELD_TOTAL_PAGE, 0);
										// Missing page fields default to 0 and skip the check.
										// With totalPage 5 and currentPage 5, LOAD_DATA_NOMORE
										// follows the success message; with totalPage 5 and
										// currentPage 3, nothing more is sent.
										int currentPage = jsonObject.optInt(
												DATA_FIELD_CURRENT_PAGE, 0);
										if (totalPage != 0 && currentPage != 0)
										{
											if (totalPage <= currentPage
													&& !isQuiet)
											{
												mHandler.sendMessage(mHandler
														.obtainMessage(LOAD_DATA_NOMORE,
																type, 0, null));
											}
										}
										// Returning here keeps the list path from also posting the
										// string result below.
										return;
									}

									// 按String解析
									if (!isQuiet)
									{
										// In quiet mode the string path posts nothing at all.
										mHandler.sendMessage(mHandler
												.obtainMessage(mSuccessFlag,
														type, 0, jsonObject
																.getString(DATA_FIELD_DATA)));
									}
								}

							} catch (Exception e)
							{
								// Catches JSON syntax errors, missing fields, a non-array "data"
								// with a class, and Gson mapping failures alike.
								if (!isQuiet)
								{
									mHandler.sendMessage(mHandler
											.obtainMessage(LOAD_DATA_EXCEPTION,
													type, 0, null));
								}
							}

						}
					});
		}

		return mLoadHandler;
	}
}
