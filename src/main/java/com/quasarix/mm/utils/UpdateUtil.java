/*
 * Checks a remote endpoint for a newer app version by comparing its numeric "version" field with
 * the installed versionName, then guides the user through a confirm dialog, a download with a
 * percentage readout, a signature check and an install intent. There are two check entry points:
 * the no-argument one drives the tip dialog and the update dialog through mHandler, while the
 * Handler overload only reports HASNEWVERSION or HASNONEWVERSION to its caller. Status of the
 * dialog flow goes to an optional handler registered with setCallbackHandler, using the ON* codes.
 * The context must be an Activity, because the constructor casts it for TipDialog.
 */
package com.quasarix.mm.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.quasarix.mm.R;
import com.quasarix.mm.model.LoaderModel;
import com.quasarix.mm.widget.dialog.TipDialog;

import java.io.File;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUtil {
	private Context mContext;
	/**
	 * When false, showTip still configures the tip dialog but never shows it, so a check runs
	 * without visible tips until the update dialog appears.
	 */
	private boolean mIsShowTip = false;
	private HttpUtils mHttp;
	private TipDialog mTipDialog;
	private LoaderModel mCheckLoader;
	/**
	 * Optional; every send to it is guarded by a null check, so without it the dialogs still work
	 * and no status codes are posted.
	 */
	private Handler mCallbackHandler;
	/**
	 * Codes 0 and 1 are sent only by checkUpate(Handler); codes 10 to 14 go to mCallbackHandler
	 * from the dialog and download flow.
	 */
	public final static int HASNONEWVERSION = 0;
	public final static int HASNEWVERSION = 1;
	public final static int ONCONFIRMCANCEL = 11;
	public final static int ONDOWNLOADCANCEL = 12;
	public final static int ONDOWNLOADSUCCESS = 13;
	public final static int ONDOWNLOADFAILURE = 14;
	public final static int ONCONFIRMSHOW = 10;
	public final static int ON =11;
	
	public UpdateUtil(Context context, HttpUtils http, boolean isShowTip) {
		this.mContext = context;
		this.mHttp = http;
		this.mIsShowTip = isShowTip;
		// A non-Activity context makes this cast throw ClassCastException.
		this.mTipDialog=new TipDialog((Activity)mContext);
	}
	
	/**
	 * 设置回调器,用于获取下载状态等操作
	 * 
	 */
	public void setCallbackHandler(Handler handler){
		this.mCallbackHandler=handler;
	}

	/**
	 * Parses the leading number of versionName, so "1.5" and "1.5.2" both give 1.5; a name with
	 * no leading number yields null.
	 */
	public Double getVersion() {
		try {
			PackageManager manager = this.mContext.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.mContext.getPackageName(), 0);
			String version = info.versionName;
			// A name such as "v1.0" does not match, so replaceFirst returns it unchanged and
			// Double.valueOf throws, which the catch turns into a null result.
			return Double.valueOf(version.replaceFirst("^(\\d+(\\.\\d+)?).*$", "$1"));

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/** 异步检查更新 */
	public HttpHandler checkUpate() {
		// Hiding first clears any tip still open from an earlier check before the loading tip is
		// set up.
		this.mTipDialog.hide();
		// The loading tip does not auto-hide; it stays until mHandler hides it or replaces it with
		// an auto-hiding result tip.
		showTip(R.drawable.tipdialog_loading, R.string.tip_update_check,false);
		// The reply arrives in mHandler, which uses LOAD_DATA_SUCCESS for data and LOAD_DATA_FAILURE
		// or LOAD_DATA_EXCEPTION for failures.
		this.mCheckLoader = new LoaderModel(this.mContext, this.mHttp, this.mHandler);
		String url = "http://update.example:832/action/iso_action.php?action=update&qudao=umei";
		return this.mCheckLoader.LoadData(url);
	}

	private void showTip(int picUrl, int txtUrl,boolean isAutoHide) {
		mTipDialog.setAutoHide(isAutoHide);
		mTipDialog.setTxtSource(txtUrl);
		mTipDialog.setPicURL(picUrl);
		if(this.mIsShowTip){
			mTipDialog.show();
		}
	}
	
	/**
	 * 异步检查更新,有返回值
	 * @param handler 回调器，1=有更新;0=无更新
	 */
	public HttpHandler checkUpate(final Handler handler) {
		// Only LOAD_DATA_SUCCESS is handled here, so failures and malformed JSON send nothing to
		// the caller's handler.
		this.mCheckLoader = new LoaderModel(this.mContext, this.mHttp, new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case LoaderModel.LOAD_DATA_SUCCESS:
					UpdateUtil.this.mTipDialog.hide();
					try{
						JSONObject jsonObject = new JSONObject((String)msg.obj);
						double v=jsonObject.getDouble("version");
						// Example: server version 2.1 against installed "2.0.5", read as 2.0,
						// sends HASNEWVERSION; equal values send HASNONEWVERSION.
						if (v > getVersion()) {
							handler.sendEmptyMessage(HASNEWVERSION);
						}else{
							handler.sendEmptyMessage(HASNONEWVERSION);
						}
					}catch(JSONException e){
						break;
					}
					break;
				}
			}
			
		});
		String url = "http://update.example:832/action/iso_action.php?action=update&qudao=umei";
		return this.mCheckLoader.LoadData(url);
	}

	/**
	 * Receives LoaderModel results for the no-argument check; each outcome ends in either the
	 * update dialog or an auto-hiding tip.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LoaderModel.LOAD_DATA_SUCCESS:
				try {
					JSONObject jsonObject = new JSONObject((String) msg.obj);
					double v=jsonObject.getDouble("version");
					if (v > getVersion()) {
						// The loading tip is hidden explicitly only on this path; on the other
						// paths showTip replaces its content and turns auto-hide on.
						mTipDialog.hide();
						
						// The reply must also carry "content" and "url"; if either is missing, a
						// JSONException is thrown and the failure tip is shown.
						String content = jsonObject.getString("content");
						String url = jsonObject.getString("url");
						// The title is a fixed prefix followed by the server version.
						showUpdateDialog("\ufffd\ufffd\u9d7d\ufffd\u00b0\u6c7e:"+v, content, url);
					} else {
						// The "already up to date" tip shows after 300 ms.
						new Handler().postDelayed(new Runnable(){
							@Override
							public void run() {
								showTip(R.drawable.tipdialog_alert,R.string.tip_update_already,true);
							}},300);
					}

				} catch (JSONException e) {
					// Bad JSON is routed to the LOAD_DATA_EXCEPTION failure tip.
					mHandler.sendEmptyMessage(LoaderModel.LOAD_DATA_EXCEPTION);
					Helper.log(e.getMessage());
				}
				break;
			case LoaderModel.LOAD_DATA_EXCEPTION:
				showTip(R.drawable.tipdialog_alert,R.string.tip_update_false,true);
				break;
				
			case LoaderModel.LOAD_DATA_FAILURE:
				showTip(R.drawable.tipdialog_alert,R.string.tip_update_false,true);
				break;
			}
		};
	};

	/**
	 * 显示一个更新框
	 */
	public void showUpdateDialog(String title, String content, final String url) {
		if(mCallbackHandler!=null){
			mCallbackHandler.sendEmptyMessage(ONCONFIRMSHOW);
		}
		final AlertDialog updateDialog = new AlertDialog.Builder(mContext).create();
		// The dialog is shown before its window content is replaced, and the views below are then
		// looked up in R.layout.view_alertdialog.
		updateDialog.show();
		updateDialog.getWindow().setContentView(R.layout.view_alertdialog);
		Button cancel = (Button) updateDialog.getWindow().findViewById(R.id.btn_neg);// 取消
		Button confirm = (Button) updateDialog.getWindow().findViewById(R.id.btn_pos);// 确定
		TextView titile = (TextView) updateDialog.getWindow().findViewById(R.id.txt_title);// 标题
		titile.setText(title);
		TextView tip = (TextView) updateDialog.getWindow().findViewById(R.id.txt_msg);// 提示语
		cancel.setText(R.string.cancel);
		tip.setPadding(0, 30, 0, 30);
		tip.setText(content);
		confirm.setText(R.string.confirm);

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cancel() is used instead of dismiss() so the cancel listener runs and reports
				// ONCONFIRMCANCEL, just as a back press does.
				updateDialog.cancel();
			}
		});
		updateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(mCallbackHandler!=null){
					mCallbackHandler.sendEmptyMessage(ONCONFIRMCANCEL);
				}
			}
		});
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dismiss() does not trigger the cancel listener, so confirming sends no
				// ONCONFIRMCANCEL.
				updateDialog.dismiss();
				showDownloadDialog("更新中", url);
			}
		});
	}

	/**
	 * 显示一个下载进度
	 * 
	 * @param title
	 *            标题
	 * @param url
	 *            下载地址
	 */
	public void showDownloadDialog(String title, String url) {
		// The dialog cannot be closed by back press or an outside touch; only the cancel button
		// ends it before the download finishes.
		final AlertDialog downloadDialog = new AlertDialog.Builder(mContext).setCancelable(false).create();
		downloadDialog.show();
		downloadDialog.getWindow().setContentView(R.layout.view_alertdialog);

		Button cancel = (Button) downloadDialog.getWindow().findViewById(R.id.btn_neg);// 取消
		Button confirm = (Button) downloadDialog.getWindow().findViewById(R.id.btn_pos);// 确定
		confirm.setVisibility(View.GONE);
		cancel.setText(R.string.cancel);

		TextView titile = (TextView) downloadDialog.getWindow().findViewById(R.id.txt_title);// 标题
		titile.setText(title);
		final TextView tip = (TextView) downloadDialog.getWindow().findViewById(R.id.txt_msg);// 提示语
		tip.setPadding(0, 30, 0, 30);

		// The file name is the last segment of the URL; for example, ".../files/app-2.1.apk" gives
		// "app-2.1.apk" in the cache directory.
		String[] urlArray = url.split("/");
		final String filename = urlArray[urlArray.length - 1];
		final String path = Helper.getCachePath(mContext) + "/" + filename;
		Helper.log(path);
		File file = new File(path);
		// Any leftover file from an earlier attempt is removed first so it is not reused as the
		// download target.
		if (file.exists()) {
			file.delete();
		}

		final HttpHandler mHttpHandler = this.mHttp.download(url, path, new RequestParams(), true, true,
				new RequestCallBack<File>() {

					@Override
					public void onLoading(long total, long current, boolean isUploading) {

						// Example: current 512000 of total 2048000 gives 0.25 times 100, shown as
						// 25%.
						tip.setText("下载中,已完成:" + (int) ((double) current / total * 100) + "%");

					}

					@Override
					public void onStart() {
						tip.setText("正在努力加载");
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						tip.setText("更新失败,请稍候再试");
						if(mCallbackHandler!=null){
							mCallbackHandler.sendEmptyMessage(ONDOWNLOADFAILURE);
						}
					}

					@Override
					public void onSuccess(ResponseInfo<File> file) {
						// The APK is installed only when its signatures match the running app;
						// otherwise it is deleted and ONDOWNLOADFAILURE is posted.
						if (!hasSameSignature(file.result.getPath())) {
							tip.setText("更新失败,请稍候再试");
							file.result.delete();
							if(mCallbackHandler!=null){
								mCallbackHandler.sendEmptyMessage(ONDOWNLOADFAILURE);
							}
							return;
						}
						tip.setText("已完成,稍后启动更新程序");
						if(mCallbackHandler!=null){
							// The success message carries the downloaded APK path as its obj.
							mCallbackHandler.sendMessage(mCallbackHandler.obtainMessage(ONDOWNLOADSUCCESS, file.result.getPath()));
						}
						Intent intent = new Intent();
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setAction(Intent.ACTION_VIEW);
						// The install screen is opened with ACTION_VIEW on a file URI with the APK
						// MIME type; FLAG_ACTIVITY_NEW_TASK lets it start from any context.
						intent.setDataAndType(Uri.parse("file://" + file.result.getPath()),
								"application/vnd.android.package-archive");
						mContext.startActivity(intent);
					}
				});


		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// cancel() fires the cancel listener below, which stops the HTTP transfer, and
				// then ONDOWNLOADCANCEL is posted.
				downloadDialog.cancel( );
				if(mCallbackHandler!=null){
					mCallbackHandler.sendEmptyMessage(ONDOWNLOADCANCEL);
				}
			}
		});

		downloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (mHttpHandler != null) {
					mHttpHandler.cancel();
				}
			}
		});

	}

	/**
	 * 下载的安装包须与当前应用使用相同的签名
	 */
	private boolean hasSameSignature(String apkPath) {
		try {
			PackageManager manager = mContext.getPackageManager();
			PackageInfo archive = manager.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			PackageInfo installed = manager.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| installed.signatures == null) {
				return false;
			}
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			return false;
		}
	}
}
