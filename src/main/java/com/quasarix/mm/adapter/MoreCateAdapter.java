/*
 * Shows each Cate held by BaseDynamicGridAdapter as a text cell in a dynamic grid with the given
 * column count, and the base keeps the items and their order.
 */
package com.quasarix.mm.adapter;

import java.util.List;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;

import com.quasarix.mm.R;
import com.quasarix.mm.model.Cate;

/**
 * The category grid of MoreActivity; the grid's drag reorders the items held by the base.
 */
public class MoreCateAdapter extends BaseDynamicGridAdapter {
	public MoreCateAdapter(Context context, List<Cate> list, int columnCount) {
		super(context, list, columnCount);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_more_cate, parent, false);
		}
		((TextView) convertView.findViewById(R.id.more_cate_txt)).setText(((Cate) getItem(position)).getName());
		return convertView;
	}
}
