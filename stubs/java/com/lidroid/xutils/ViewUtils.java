// Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves.
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Fills @ViewInject fields and wires @OnClick methods of the app's classes. */
public class ViewUtils
{
	public static void inject(Activity activity)
	{
		inject(activity, activity.getWindow().getDecorView());
	}

	/** Looks the ids up under root, in the target's class and its app superclasses. */
	public static void inject(final Object target, View root)
	{
		try
		{
			for (Class<?> c = target.getClass(); !c.getName().startsWith("android") && c != Object.class; c = c.getSuperclass())
			{
				for (Field f : c.getDeclaredFields())
				{
					ViewInject vi = f.getAnnotation(ViewInject.class);
					if (vi != null)
					{
						f.setAccessible(true);
						f.set(target, root.findViewById(vi.value()));
					}
				}
				for (final Method m : c.getDeclaredMethods())
				{
					OnClick oc = m.getAnnotation(OnClick.class);
					if (oc == null)
					{
						continue;
					}
					m.setAccessible(true);
					for (int id : oc.value())
					{
						root.findViewById(id).setOnClickListener(v -> click(m, target, v));
					}
				}
			}
		} catch (IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
	}

	private static void click(Method m, Object target, View v)
	{
		try
		{
			m.invoke(target, v);
		} catch (InvocationTargetException e)
		{
			throw new RuntimeException(e.getCause());
		} catch (IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
	}
}
