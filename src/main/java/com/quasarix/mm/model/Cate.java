package com.quasarix.mm.model;

/**
 * A category: one tab on the home screen. Stored in the db ordered by position.
 */
public class Cate
{
	private int id;
	/** The name the tab shows. */
	private String name;
	/**
	 * Sort key of the stored tab order. Rewriting it is how a new order is kept.
	 */
	private int position;
	/** Whether this is the selected tab. */
	private boolean current;

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	public boolean isCurrent()
	{
		return current;
	}

	public void setCurrent(boolean current)
	{
		this.current = current;
	}
}
