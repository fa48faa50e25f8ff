/*
 * Sends user feedback as a single HTTP GET and reports the outcome in a tip dialog. A submit with
 * empty content shows an alert and sends nothing. Otherwise the content, the contact text and a
 * device string are URL-encoded into the query. The callback shows a loading, success or failure
 * tip, and a success closes the screen after two seconds. A request still in flight is cancelled
 * in onDestroy.
 */
package com.quasarix.mm.view;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.quasarix.mm.BaseActivity;
import com.quasarix.mm.R;
import com.quasarix.mm.widget.dialog.TipDialog;
import com.umeng.analytics.MobclickAgent;

public class FeedbackActivity extends BaseActivity {

	@ViewInject(R.id.title_title) private TextView mTitleTxt;
	@ViewInject(R.id.title_edit) private TextView mTextSubmit;
	@ViewInject(R.id.feedback_content) private EditText mContent;
	@ViewInject(R.id.feedback_contact) private EditText mContact;
	private HttpHandler mLoadHandler;
	private TipDialog mTipDialog;
	
	@OnClick(R.id.title_close) public void onFinish(View v){
		this.finish();
	}
	
	@OnClick(R.id.title_edit) public void onSubmit(View v){
		// Only the content is required; the contact field may be left empty.
		if(mContent.getText().toString().length() <= 0){
			mTipDialog.show(R.drawable.tipdialog_alert, "\ufffd\ufffd\ufffd\ufffd\ufffd\ubdf4\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd", true);
		}else{
			// Uri.encode escapes each value for the query. The useragent parameter joins the OS
			// release and device model with ";".
			mLoadHandler = http.send(HttpRequest.HttpMethod.GET, 
					"http://feedback.example:832/action/iso_action.php?action=feedback&content="+
					Uri.encode(mContent.getText().toString())+"&contact="+Uri.encode(mContact.getText().toString())+"&useragent="+
					Uri.encode(Build.VERSION.RELEASE+";"+Build.MODEL), new RequestCallBack<String>() {
				@Override public void onStart() {
					mTipDialog.show(R.drawable.tipdialog_loading, "\ufffd\u1f7b\ufffd\ufffd", true);
				}
				@Override public void onLoading(long total, long current, boolean isUploading) { }
				@Override public void onSuccess(ResponseInfo<String> responseInfo) {
					mTipDialog.show(R.drawable.ic_tip_success, "\ufffd\u1f7b\ufffd\u0279\ufffd", true);
					// The delay keeps the success tip visible before the activity closes.
					new Handler().postDelayed(new Runnable() {
						@Override public void run() {
							FeedbackActivity.this.finish();
						}
					}, 2000);
				}
				@Override
				public void onFailure(HttpException e, String msg) {
					// A failure leaves the activity open with the input intact, so the user can
					// submit again.
					mTipDialog.show(R.drawable.tipdialog_alert, "\ufffd\u1f7b\u02a7\ufffd\ufffd", true);
				}
			});
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		ViewUtils.inject(this);
		mTitleTxt.setText(R.string.page_feedback_title);
		mTextSubmit.setText(R.string.submit);
		
		// Created here so that every click handler, including the empty-content check, has a
		// dialog to use.
		mTipDialog = new TipDialog(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The handler is null when nothing was sent, because it is assigned only once a request is
		// made.
		if(mLoadHandler != null){
			mLoadHandler.cancel();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("FeedbackActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FeedbackActivity");
		MobclickAgent.onPause(this);
	}
	
}
