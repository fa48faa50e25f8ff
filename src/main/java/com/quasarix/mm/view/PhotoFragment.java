/*
 * Displays one Photo with pinch zoom, using a downloaded local copy in place of the remote url
 * when one exists. onCreate takes the Photo from the arguments, and onCreateView injects the views
 * and calls initContent. initContent posts a loading state to mHandler and starts a Glide bitmap
 * load whose listener posts success or failure back. When the bitmap is ready, a PhotoViewAttacher
 * is attached to the ImageView, and taps on the image, on the error page or on the zoomable view
 * report the photo to the host activity through Callbacks.
 */
package com.quasarix.mm.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.quasarix.mm.BaseFragment;
import com.quasarix.mm.R;
import com.quasarix.mm.model.Photo;
import com.quasarix.mm.utils.Helper;
import com.quasarix.mm.utils.ViewUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import uk.co.senab.photoview.PhotoViewAttacher;

/**   
 * @Description: 相册对应内容
 */
public class PhotoFragment extends BaseFragment{
	
	private Photo mPhoto;
	private PhotoViewAttacher mAttacher;
	
	/**
	 * Message codes for mHandler; each one sets which of the loading and error layouts is visible.
	 */
	public static final int LOAD_DATA_LOADING=1;//加载中
	public static final int LOAD_DATA_SUCCESS=2;//加载成功
	public static final int LOAD_DATA_EXCEPTION=3;//加载失败

	@ViewInject(R.id.photo_item)
	private ImageView mItem;
	@ViewInject(R.id.photo_loading)
	private LinearLayout mLoading;
	@ViewInject(R.id.photo_error)
	private LinearLayout mError;
	
	private Callbacks mCallbacks;
	
	@OnClick(R.id.photo_error)
	public void onErrorClick(View v){
		// Tapping the error layout retries the whole load from the start.
		initContent();
	}
	@OnClick(R.id.photo_errorpage)
	public void onErrorPageClick(View v){
		mCallbacks.onPhotoClick(mPhoto);
	}

	@OnClick(R.id.photo_item)
	public void onItemClick(View v){
		mCallbacks.onPhotoClick(mPhoto);
	}
	
	/**
	 * Created on the main thread, so the visibility changes posted from the Glide listener run
	 * there.
	 */
	Handler mHandler = new Handler(){
    	@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case LOAD_DATA_LOADING:
					mLoading.setVisibility(View.VISIBLE);
					mError.setVisibility(View.GONE);
					break;
				case LOAD_DATA_SUCCESS:
					mLoading.setVisibility(View.GONE);
					mError.setVisibility(View.GONE);
					break;
				case LOAD_DATA_EXCEPTION:
					// On failure, the error layout is shown and the loading layout is left as it
					// was.
					mError.setVisibility(View.VISIBLE);
					break;
			}
		}
    };
	
	public interface Callbacks {
		void onPhotoClick(Photo photo);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host activity does not implement Callbacks.
		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}

	public static PhotoFragment newInstance(Photo photo) {
		Bundle args = new Bundle();
		args.putSerializable("photo", photo);
		PhotoFragment fragment = new PhotoFragment();
		fragment.setArguments(args);
		return fragment;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires the fragment to be made by newInstance, which stores the photo under "photo".
		mPhoto = (Photo) getArguments().getSerializable("photo");
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle saveInstanceState) {
		View v = inflater.inflate(R.layout.fragment_photo, parent, false);
		ViewUtils.inject(this,v);
		initContent();
		return v;
	}
	
	private void initContent() {
		mHandler.sendEmptyMessage(LOAD_DATA_LOADING);
		
		// getPhotoUrl runs a database query, and it is called a second time for the load below.
		Helper.log(getPhotoUrl());
		try {
			int width = ViewUtil.getScreenWidth(getActivity());
			int height = ViewUtil.getScreenHeight(getActivity());
			// 大屏幕按原图尺寸加载
			if(width>=720){
				width = Target.SIZE_ORIGINAL;
				height = Target.SIZE_ORIGINAL;
			}
			Glide.with(getActivity())
			.load(getPhotoUrl())
			.asBitmap()
			.listener(new RequestListener<String, Bitmap>() {
				@Override
				public boolean onException(Exception e, String model,
						Target<Bitmap> target, boolean isFirstResource) {
					mHandler.sendEmptyMessage(LOAD_DATA_EXCEPTION);
					// Returning false leaves Glide's normal failure handling on the target in
					// place.
					return false;
				}
				@Override
				public boolean onResourceReady(Bitmap resource, String model,
						Target<Bitmap> target, boolean isFromMemoryCache,
						boolean isFirstResource) {
					mHandler.sendEmptyMessage(LOAD_DATA_SUCCESS);
					// Each successful load, including a retry, creates a new attacher on mItem.
					mAttacher = new PhotoViewAttacher(mItem);
					mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener(){
						@Override
						public void onViewTap(View view, float x, float y) {
							mCallbacks.onPhotoClick(mPhoto);
						}});
					// Example: a 600x1000 image gives 0.6, below 0.8, so tall images are
					// center-cropped; an 800x1000 image gives exactly 0.8 and keeps the default
					// scale type.
					if(((double)resource.getWidth()/resource.getHeight())<0.8){
						mAttacher.setScaleType(ImageView.ScaleType.CENTER_CROP);
					}
					// Returning false lets Glide put the bitmap into mItem as usual.
					return false;
				}
				})
			.override(width, height)
			.into(mItem);
		} catch (Exception e) {
		}
	}
	
	/**
	 * 获取图片地址，本地已下载时优先使用本地文件
	 */
	private String getPhotoUrl(){
		// The remote url is the fallback when no row matches, the row has no local path, the file
		// is gone, or the query fails.
		String url = mPhoto.getUrl();
		try {
			db.createTableIfNotExist(Photo.class);
			Photo p = db.findFirst(Selector.from(Photo.class).where("url", "=", mPhoto.getUrl()));
			if(p!=null && p.getLocalUrl()!=null && new File(p.getLocalUrl()).exists()){
				url="file://" + p.getLocalUrl();
				Helper.log("ini from localurl:"+p.getLocalUrl());
			}
		} catch (DbException e) {
			Helper.log(e.getMessage());
		}
		return url;
	}
	
	/**
	 * 释放图片控件引用
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			if(mAttacher!=null){
				// cleanup releases the attacher's hold on mItem, and Glide.clear then cancels any
				// pending load into it.
				mAttacher.cleanup();
				mAttacher=null;
			}
			Glide.clear(mItem);
		} catch (Exception e) {
		}
	}
	
	public Photo getPhoto() {
		return mPhoto;
	}

	public void setPhoto(Photo photo) {
		this.mPhoto = photo;
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("PhotoFragment");
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("PhotoFragment");
	}
}
