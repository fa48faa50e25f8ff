package com.quasarix.mm.model;

import java.io.Serializable;

/**
 * An album of a category (listId), with its cover url; passed to PageActivity as the
 * "albumObject" extra.
 */
public class Album implements Serializable
{
	/**
	 * Kept fixed so a serialized Album, as sent in an Intent extra, still reads back after fields
	 * change.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private int listId;
	/** Cover image url. */
	private String url;
	private String title;
	private String date;

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public int getListId()
	{
		return listId;
	}

	public void setListId(int listId)
	{
		this.listId = listId;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getTitle()
	{
		return title;
	}
}
