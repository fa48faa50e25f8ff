package com.quasarix.mm.model;

import java.io.Serializable;

/**
 * A photo of an album. Stored in the db (by url) once collected or downloaded; localUrl is the
 * path of the downloaded file, empty when there is none.
 */
public class Photo implements Serializable
{
	/**
	 * Kept fixed so a serialized Photo, as sent in an Intent extra, still reads back after fields
	 * change.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private int albumId;
	private String url;
	private String localUrl;
	/**
	 * CollectActivity queries the column by the name "isCollected", so renaming this field breaks
	 * that query.
	 */
	private boolean isCollected;
	/**
	 * The collect list and pager are sorted by this column.
	 */
	private String date;
	/** Checked in the downloads' edit mode; not stored. */
	private transient boolean checked;

	public int getId()
	{
		return id;
	}

	public int getAlbumId()
	{
		return albumId;
	}

	public String getUrl()
	{
		return url;
	}

	public String getLocalUrl()
	{
		return localUrl;
	}

	public void setLocalUrl(String localUrl)
	{
		this.localUrl = localUrl;
	}

	public boolean isCollected()
	{
		return isCollected;
	}

	public void setCollected(boolean isCollected)
	{
		this.isCollected = isCollected;
	}

	public boolean isChecked()
	{
		return checked;
	}

	public void setChecked(boolean checked)
	{
		this.checked = checked;
	}
}
