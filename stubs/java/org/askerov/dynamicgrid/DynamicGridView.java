package org.askerov.dynamicgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * Small working stand-in for the DynamicGrid library's grid. In edit mode the item under the
 * finger follows it: each time the finger reaches another cell, the adapter moves the item
 * there and the OnDragListener hears both positions. Lifting the finger ends the drag.
 */
public class DynamicGridView extends GridView
{
	public interface OnEditModeChangeListener
	{
		void onEditModeChanged(boolean inEditMode);
	}

	public interface OnDragListener
	{
		void onDragStarted(int position);

		void onDragPositionsChanged(int oldPosition, int newPosition);
	}

	private boolean mEditMode;
	private int mDragPosition = INVALID_POSITION;
	private OnEditModeChangeListener mEditModeChangeListener;
	private OnDragListener mDragListener;

	public DynamicGridView(Context context)
	{
		super(context);
	}

	public DynamicGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DynamicGridView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public void setAdapter(ListAdapter adapter)
	{
		super.setAdapter(adapter);
		if (adapter instanceof BaseDynamicGridAdapter)
		{
			setNumColumns(((BaseDynamicGridAdapter) adapter).getColumnCount());
		}
	}

	public void setOnEditModeChangeListener(OnEditModeChangeListener listener)
	{
		mEditModeChangeListener = listener;
	}

	public void setOnDragListener(OnDragListener listener)
	{
		mDragListener = listener;
	}

	public boolean isEditMode()
	{
		return mEditMode;
	}

	/**
	 * Enters edit mode and starts dragging the item at position (as after a long press).
	 */
	public void startEditMode(int position)
	{
		mEditMode = true;
		if (mEditModeChangeListener != null)
		{
			mEditModeChangeListener.onEditModeChanged(true);
		}
		startDrag(position);
	}

	public void stopEditMode()
	{
		mEditMode = false;
		mDragPosition = INVALID_POSITION;
		if (mEditModeChangeListener != null)
		{
			mEditModeChangeListener.onEditModeChanged(false);
		}
	}

	private void startDrag(int position)
	{
		mDragPosition = position;
		if (position != INVALID_POSITION && mDragListener != null)
		{
			mDragListener.onDragStarted(position);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// in edit mode the grid itself takes every touch, so cells get none
		return mEditMode || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (!mEditMode)
		{
			return super.onTouchEvent(ev);
		}
		int position = pointToPosition((int) ev.getX(), (int) ev.getY());
		switch (ev.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			startDrag(position);
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDragPosition != INVALID_POSITION && position != INVALID_POSITION && position != mDragPosition)
			{
				int old = mDragPosition;
				mDragPosition = position;
				((BaseDynamicGridAdapter) getAdapter()).reorderItems(old, position);
				if (mDragListener != null)
				{
					mDragListener.onDragPositionsChanged(old, position);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragPosition = INVALID_POSITION;
			break;
		}
		return true;
	}
}
