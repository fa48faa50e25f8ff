// Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

/** A SELECT on one model's table; its values are kept as bind arguments. */
public class Selector
{
	public final Class<?> type;
	public final List<String> args = new ArrayList<String>();
	private String mWhere = "";
	private String mOrderBy = "";
	private int mLimit = -1;
	private int mOffset;

	private Selector(Class<?> type)
	{
		this.type = type;
	}

	public static Selector from(Class<?> type)
	{
		return new Selector(type);
	}

	/** A boolean value is bound as 1 or 0. */
	public Selector where(String column, String op, Object value)
	{
		mWhere = " WHERE \"" + column + "\" " + op + " ?";
		args.add(value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value));
		return this;
	}

	public Selector orderBy(String column)
	{
		mOrderBy = " ORDER BY \"" + column + "\"";
		return this;
	}

	public Selector limit(int limit)
	{
		mLimit = limit;
		return this;
	}

	public Selector offset(int offset)
	{
		mOffset = offset;
		return this;
	}

	/** The SQL, with one ? per entry of args; LIMIT -1 means no limit. */
	public String toSql()
	{
		return "SELECT * FROM \"" + type.getSimpleName() + "\"" + mWhere + mOrderBy
				+ " LIMIT " + mLimit + " OFFSET " + mOffset;
	}
}
