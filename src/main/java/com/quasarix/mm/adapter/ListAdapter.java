/*
 * Binds caller-owned Album objects to list rows or grid cells, and the recommend flag chosen at
 * construction picks the layout for every view. Each inflated view keeps a ViewHolder in its tag.
 * A tap starts PageActivity with the album last bound to that view as the "albumObject" extra.
 */
package com.quasarix.mm.adapter;

import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quasarix.mm.R;
import com.quasarix.mm.model.Album;
import com.quasarix.mm.view.PageActivity;

/**
 * Album rows (cover and title) of a category list, or the cells of the recommend grid. A tap
 * opens the album in PageActivity.
 */
public class ListAdapter extends BaseAdapter {
	private Activity mActivity;
	private List<Album> mList;
	private boolean isRecommend;

	public ListAdapter(Activity activity, List<Album> list) {
		// A plain list row is the default, and only the three-argument constructor gives grid
		// cells.
		this(activity, list, false);
	}

	public ListAdapter(Activity activity, List<Album> list, boolean recommend) {
		mActivity = activity;
		mList = list;
		isRecommend = recommend;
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
			convertView = mActivity.getLayoutInflater().inflate(
					isRecommend ? R.layout.item_list_recommend : R.layout.item_list, parent, false);
			holder = new ViewHolder();
			holder.mImg = (ImageView) convertView.findViewById(R.id.list_item_img);
			holder.mTitle = (TextView) convertView.findViewById(R.id.list_item_title);
			convertView.setTag(holder);
			// The row itself takes the tap, so the list's header views do not shift positions.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(mActivity, PageActivity.class);
					// The holder's album is read when the row is tapped, so a recycled view opens
					// the album it now shows, not the one it was created for.
					i.putExtra("albumObject", holder.mAlbum);
					mActivity.startActivity(i);
				}
			});
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Every field is rebound here since convertView may come from another position, and Glide
		// loads the new cover url into the reused image view.
		holder.mAlbum = mList.get(position);
		holder.mTitle.setText(holder.mAlbum.getTitle());
		Glide.with(mActivity).load(holder.mAlbum.getUrl()).into(holder.mImg);
		return convertView;
	}

	static class ViewHolder {
		ImageView mImg;
		TextView mTitle;
		Album mAlbum;
	}
}
