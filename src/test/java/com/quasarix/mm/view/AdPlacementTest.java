/*
 * Checks, for each ad type number saved in the "setting" preferences, which fragment class a
 * screen puts in its ad slot and that the fragment's view is showing. The launch test starts
 * LaunchAdActivity and waits for IndexActivity to follow with its bar. The pager test starts
 * PageActivity and looks at pager position 5 and at the bar. The popup test taps load more on the
 * first index page and reads the stored time and the ad container. Preferences are committed
 * before each start so the screen started next reads the new values.
 */
package com.quasarix.mm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quasarix.mm.AppHost;
import com.quasarix.mm.R;
import com.quasarix.mm.adapter.FragmentAdapter;
import com.quasarix.mm.model.Album;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each ad placement shows the fragment of its ad type (0 GDT, 1 Baidu, 2 web) through the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AdPlacementTest
{
	/**
	 * Bar fragments indexed by ad type 0, 1 and 2, shared by the launch and pager tests.
	 */
	private static final Class<?>[] BAR = { AdGDTBarFragment.class, AdBDBarFragment.class, AdWebFragment.class };
	private final AppHost mHost = new AppHost();
	private final SharedPreferences mSetting = RuntimeEnvironment.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE);

	public AdPlacementTest() throws Exception
	{
	}

	@Before
	public void setUp()
	{
		AppHost.useWifi();
	}

	@After
	public void tearDown()
	{
		mHost.close();
	}

	@Test
	public void launchAdThenHomeBarAd()
	{
		Class<?>[] launch = { AdGDTLauncnFragment.class, AdBDLauncnFragment.class, AdWebFragment.class };
		for (int type = 0; type < 3; type++)
		{
			mSetting.edit().putInt("setting_adTypeLaunch", type).putInt("setting_adTypeBar", type).commit();
			assertShown(launch[type], ad(mHost.start(LaunchAdActivity.class, new Intent())));
			// The wait needs both IndexActivity in front and its bar fragment attached before the
			// bar is checked.
			await(() -> mHost.current() instanceof IndexActivity && ad(mHost.current()) != null);
			assertShown(BAR[type], ad(mHost.current()));
		}
	}

	@Test
	public void pageAdAtAdFlagAndBarAdInPager()
	{
		Class<?>[] page = { AdGDTPageFragment.class, AdBDPageFragment.class, AdWebFragment.class };
		Album album = new Album();
		album.setId(101);
		album.setListId(1);
		for (int type = 0; type < 3; type++)
		{
			mSetting.edit().putInt("setting_adTypePage", type).putInt("setting_adTypeBar", type).commit();
			Activity pager = mHost.start(PageActivity.class, new Intent().putExtra("albumObject", album));
			await(() -> page(pager, R.id.page_viewpager, 0) != null);
			((ViewPager) pager.findViewById(R.id.page_viewpager)).setCurrentItem(5);
			// The pager is moved to position 5 and stepped once so the fragment there has a view
			// to check.
			mHost.step();
			assertShown(page[type], page(pager, R.id.page_viewpager, 5));
			assertShown(BAR[type], ad(pager));
		}
	}

	@Test
	public void popupAdOnLoadMore()
	{
		// Only ad types 0 and 1 are covered by this test.
		for (int type = 0; type < 2; type++)
		{
			// Resetting the last-shown time to 0 lets the > 0 check below prove that tapping load
			// more stored a new time.
			mSetting.edit().putInt("setting_indexAd", 1).putInt("setting_indexAdType", type)
					.putLong("setting_indexAdShowLastTime", 0).commit();
			Activity index = mHost.start(IndexActivity.class, new Intent());
			// Waits until the first index page exists and its list holds more than three items
			// before tapping load more.
			await(() -> page(index, R.id.index_viewpager, 0) != null
					&& ((ListView) page(index, R.id.index_viewpager, 0).getView().findViewById(R.id.listView)).getCount() > 3);
			View cate = page(index, R.id.index_viewpager, 0).getView();
			cate.findViewById(R.id.xlistview_footer_txt).performClick();
			mHost.step();
			assertTrue(mSetting.getLong("setting_indexAdShowLastTime", 0) > 0);
			// the Baidu ad is placed in the page's container (hidden again on "no ad"), GDT's pops up itself
			ViewGroup container = (ViewGroup) cate.findViewById(R.id.ad_container);
			// The container holds one child for type 1 and none for type 0, and is hidden in both
			// cases.
			assertEquals(type, container.getChildCount());
			assertFalse(container.isShown());
		}
	}

	/**
	 * Steps the host up to 300 times or until the condition holds, without failing on its own.
	 */
	private void await(BooleanSupplier condition)
	{
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
		{
			mHost.step();
		}
	}

	private static Fragment ad(Activity activity)
	{
		return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.page_ad);
	}

	/**
	 * Returns null while the adapter is missing or has no item at position, which is what the
	 * waits poll for.
	 */
	private static Fragment page(Activity activity, int pagerId, int position)
	{
		ViewPager pager = (ViewPager) activity.findViewById(pagerId);
		FragmentAdapter adapter = (FragmentAdapter) pager.getAdapter();
		return adapter == null || adapter.getCount() <= position ? null : adapter.getItem(position);
	}

	private static void assertShown(Class<?> expected, Fragment fragment)
	{
		assertEquals(expected, fragment.getClass());
		assertTrue(fragment.getView().isShown());
	}
}
