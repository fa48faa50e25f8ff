// Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite database "xUtils.db": one table per model class (its simple name), one
 * column per non-static, non-transient int/long/boolean/String field, the field id the primary
 * key. Booleans are stored as 0/1.
 */
public class DbUtils
{
	private static DbUtils sInstance;
	private final SQLiteDatabase mDb;

	private DbUtils(SQLiteDatabase db)
	{
		mDb = db;
	}

	public static synchronized DbUtils create(Context context)
	{
		String path = context.getDatabasePath("xUtils.db").getPath();
		if (sInstance == null || !sInstance.mDb.isOpen() || !sInstance.mDb.getPath().equals(path))
		{
			sInstance = new DbUtils(context.openOrCreateDatabase("xUtils.db", Context.MODE_PRIVATE, null));
		}
		return sInstance;
	}

	public void createTableIfNotExist(Class<?> type) throws DbException
	{
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + type.getSimpleName() + "\" (");
		for (Field f : columns(type))
		{
			String name = f.getName();
			boolean text = f.getType() == String.class;
			sql.append('"').append(name).append(text ? "\" TEXT" : "\" INTEGER")
					.append(name.equals("id") ? " PRIMARY KEY AUTOINCREMENT, " : ", ");
		}
		sql.setLength(sql.length() - 2);
		try
		{
			mDb.execSQL(sql + ")");
		} catch (SQLException e)
		{
			throw new DbException(e);
		}
	}

	/** An empty list when nothing matches. */
	@SuppressWarnings("unchecked")
	public <T> List<T> findAll(Selector selector) throws DbException
	{
		// Creating the table first gives an empty list for a table never created; xUtils 2 findAll
		// returns null when the table does not exist.
		createTableIfNotExist(selector.type);
		List<T> list = new ArrayList<T>();
		try (Cursor c = mDb.rawQuery(selector.toSql(), selector.args.toArray(new String[0])))
		{
			Constructor<?> make = selector.type.getDeclaredConstructor();
			make.setAccessible(true);
			while (c.moveToNext())
			{
				Object o = make.newInstance();
				for (Field f : columns(selector.type))
				{
					int i = c.getColumnIndex(f.getName());
					Class<?> t = f.getType();
					if (t == String.class)
					{
						f.set(o, c.getString(i));
					} else if (t == boolean.class)
					{
						f.set(o, c.getInt(i) != 0);
					} else if (t == long.class)
					{
						f.set(o, c.getLong(i));
					} else
					{
						f.set(o, c.getInt(i));
					}
				}
				list.add((T) o);
			}
		} catch (SQLException | ReflectiveOperationException e)
		{
			throw new DbException(e);
		}
		return list;
	}

	/** Null when nothing matches. */
	public <T> T findFirst(Selector selector) throws DbException
	{
		List<T> list = findAll(selector.limit(1));
		return list.isEmpty() ? null : list.get(0);
	}

	public void save(Object entity) throws DbException
	{
		// This stub's save goes through saveOrUpdate, so a nonzero id replaces that row and the
		// new row id is written back into entity; xUtils 2 save is a plain insert.
		saveOrUpdate(entity);
	}

	/** A zero id inserts a new row and sets its id into entity; else the row of that id is replaced. */
	public void saveOrUpdate(Object entity) throws DbException
	{
		createTableIfNotExist(entity.getClass());
		try
		{
			ContentValues values = values(entity);
			Field id = entity.getClass().getDeclaredField("id");
			id.setAccessible(true);
			if (((Number) id.get(entity)).longValue() == 0)
			{
				values.remove("id");
			}
			long rowId = mDb.replaceOrThrow(entity.getClass().getSimpleName(), null, values);
			if (id.getType() == long.class)
			{
				id.set(entity, rowId);
			} else
			{
				id.set(entity, (int) rowId);
			}
		} catch (SQLException | ReflectiveOperationException e)
		{
			throw new DbException(e);
		}
	}

	public void saveOrUpdateAll(List<?> entities) throws DbException
	{
		for (Object o : entities)
		{
			saveOrUpdate(o);
		}
	}

	/** Rewrites the rows of these ids. */
	public void updateAll(List<?> entities) throws DbException
	{
		try
		{
			for (Object o : entities)
			{
				ContentValues values = values(o);
				mDb.update(o.getClass().getSimpleName(), values, "id = ?", new String[] { values.getAsString("id") });
			}
		} catch (SQLException | IllegalAccessException e)
		{
			throw new DbException(e);
		}
	}

	public void deleteAll(Class<?> type) throws DbException
	{
		createTableIfNotExist(type);
		try
		{
			mDb.delete(type.getSimpleName(), null, null);
		} catch (SQLException e)
		{
			throw new DbException(e);
		}
	}

	private static List<Field> columns(Class<?> type)
	{
		List<Field> list = new ArrayList<Field>();
		for (Field f : type.getDeclaredFields())
		{
			if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !f.isSynthetic())
			{
				f.setAccessible(true);
				list.add(f);
			}
		}
		return list;
	}

	private static ContentValues values(Object entity) throws IllegalAccessException
	{
		ContentValues values = new ContentValues();
		for (Field f : columns(entity.getClass()))
		{
			Object v = f.get(entity);
			if (v instanceof Boolean)
			{
				v = (Boolean) v ? 1 : 0;
			}
			values.put(f.getName(), v == null ? null : v.toString());
		}
		return values;
	}
}
