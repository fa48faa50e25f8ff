package org.askerov.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Small working stand-in for the adapter base of the DynamicGrid library: it holds a copy of
 * the items in their current order and moves one when DynamicGridView drags it.
 * Subclasses write getView.
 */
public abstract class BaseDynamicGridAdapter extends BaseAdapter
{
	private Context mContext;
	private List<Object> mItems = new ArrayList<Object>();
	private int mColumnCount;

	protected BaseDynamicGridAdapter(Context context, List<?> items, int columnCount)
	{
		mContext = context;
		mItems.addAll(items);
		mColumnCount = columnCount;
	}

	@Override
	public int getCount()
	{
		return mItems.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	public List<Object> getItems()
	{
		return mItems;
	}

	public Context getContext()
	{
		return mContext;
	}

	public int getColumnCount()
	{
		return mColumnCount;
	}

	/**
	 * Takes the item at from out of the list and puts it in at to.
	 */
	public void reorderItems(int from, int to)
	{
		mItems.add(to, mItems.remove(from));
		notifyDataSetChanged();
	}
}
