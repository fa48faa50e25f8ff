/*
 * Binds caller-owned Photo objects to thumbnail rows that show the downloaded file when there is
 * one and the remote url otherwise. Edit mode, switched with setEditMode, shows a check box on
 * each row and turns a row tap into a click on that box. The box writes its state into the photo's
 * checked flag and then calls the OnCheckChange listener, so a caller can recount the checked
 * photos. Outside edit mode a tap opens DownloadPageActivity with the photo.
 */
package com.quasarix.mm.adapter;

import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.quasarix.mm.R;
import com.quasarix.mm.model.Photo;
import com.quasarix.mm.view.DownloadPageActivity;

/**
 * Rows of downloaded photos. In edit mode each row has a check box bound to the photo's checked
 * flag; otherwise a tap opens the photo in DownloadPageActivity for a result.
 */
public class ListDownloadAdapter extends BaseAdapter {
	public interface OnCheckChange {
		/**
		 * Receives the check box that was clicked.
		 */
		void onCheckChange(View v);
	}

	/** DownloadActivity reloads on result code 13 whatever the request code; this one matches it. */
	private static final int REQUEST_PAGE = 13;

	private Activity mActivity;
	private List<Photo> mList;
	private boolean isEditMode = false;
	private OnCheckChange mOnCheckChange;

	public ListDownloadAdapter(Activity activity, List<Photo> list) {
		mActivity = activity;
		mList = list;
	}

	public void setEditMode(boolean editMode) {
		isEditMode = editMode;
		// Rebinding every visible row is what shows or hides their check boxes.
		notifyDataSetChanged();
	}

	public void setOnCheckChange(OnCheckChange onCheckChange) {
		mOnCheckChange = onCheckChange;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = mActivity.getLayoutInflater().inflate(R.layout.item_download, parent, false);
			holder = new ViewHolder();
			holder.mImg = (ImageView) convertView.findViewById(R.id.download_item_img);
			holder.mCheck = (CheckBox) convertView.findViewById(R.id.download_item_check);
			convertView.setTag(holder);
			holder.mCheck.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The box has already toggled itself when this runs, so its new state is
					// copied into the bound photo, which outlives the recycled row.
					holder.mPhoto.setChecked(holder.mCheck.isChecked());
					if (mOnCheckChange != null) {
						mOnCheckChange.onCheckChange(v);
					}
				}
			});
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isEditMode) {
						// performClick toggles the box and runs its listener above, so a row tap
						// updates the photo's flag and the callback the same way a tap on the box
						// does.
						holder.mCheck.performClick();
						return;
					}
					Intent i = new Intent(mActivity, DownloadPageActivity.class);
					i.putExtra("photo", holder.mPhoto);
					mActivity.startActivityForResult(i, REQUEST_PAGE);
				}
			});
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.mPhoto = mList.get(position);
		holder.mCheck.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
		// Restores the box from the photo, since a recycled row would otherwise keep the previous
		// photo's state.
		holder.mCheck.setChecked(holder.mPhoto.isChecked());
		String localUrl = holder.mPhoto.getLocalUrl();
		// A null or empty localUrl means there is no downloaded file, so the remote url is loaded
		// instead.
		Glide.with(mActivity).load(TextUtils.isEmpty(localUrl) ? holder.mPhoto.getUrl() : localUrl).into(holder.mImg);
		return convertView;
	}

	static class ViewHolder {
		ImageView mImg;
		CheckBox mCheck;
		Photo mPhoto;
	}
}
