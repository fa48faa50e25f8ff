/*
 * Binds a caller-owned list of categories to tab items in a RecyclerView. Each item shows the
 * category's name, coloured by its current flag. Taps go to the listener set with
 * setOnItemClickLitener, which gets the tapped view and its layout position. The adapter changes
 * no flag itself, so the caller must update the flags and notify for the colours to move.
 */
package com.quasarix.mm.adapter;

import java.util.List;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quasarix.mm.R;
import com.quasarix.mm.model.Cate;

/**
 * The home page's tab strip: one item per category, the current one in R.color.page_nav_cur.
 */
public class IndexNavAdapter extends RecyclerView.Adapter<IndexNavAdapter.ViewHolder> {
	public interface OnItemClickLitener {
		void onItemClick(View view, int position);
	}

	private Context mContext;
	private List<Cate> mList;
	private OnItemClickLitener mOnItemClickLitener;

	public IndexNavAdapter(Context context, List<Cate> list) {
		mContext = context;
		mList = list;
	}

	public void setOnItemClickLitener(OnItemClickLitener listener) {
		mOnItemClickLitener = listener;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_index_nav, parent, false));
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {
		Cate cate = mList.get(position);
		holder.mTxt.setText(cate.getName());
		// The colour is set on every bind because holders are reused, and a recycled item would
		// otherwise keep the previous category's colour.
		holder.mTxt.setTextColor(mContext.getResources().getColor(
				cate.isCurrent() ? R.color.page_nav_cur : R.color.color_999999));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnItemClickLitener != null) {
					// The position is read at tap time rather than captured at bind, so it stays
					// right if items shifted after this holder was bound.
					mOnItemClickLitener.onItemClick(v, holder.getLayoutPosition());
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return mList.size();
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		TextView mTxt;

		ViewHolder(View itemView) {
			super(itemView);
			mTxt = (TextView) itemView.findViewById(R.id.index_nav_txt);
		}
	}
}
