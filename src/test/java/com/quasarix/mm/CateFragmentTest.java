/*
 * Drives IndexActivity under AppHost against the stub API server and checks a category page's
 * album list. It covers the first 20 rows, the focus carousel dots, paging by footer taps up to
 * "no more", pull-to-refresh restarting paging, stored albums shown when requests fail, the
 * no-network, failure and empty views with tap-to-retry, and the interval rule for the load-more
 * ad. Helpers find the CateFragment with a given id and read its list's wrapped adapter. Every
 * wait steps the host in 100 ms turns, up to 100 times, then asserts.
 */
package com.quasarix.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lidroid.xutils.DbUtils;
import com.quasarix.mm.model.Album;
import com.quasarix.mm.model.Cate;
import com.quasarix.mm.view.CateFragment;
import com.quasarix.mm.view.IndexActivity;
import com.quasarix.mm.widget.XListView;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The album list of a category (CateFragment in IndexActivity's pager). */
@RunWith(RobolectricTestRunner.class)
public class CateFragmentTest
{
	private AppHost host;
	/**
	 * The Robolectric application context, used here for intents, prefs, the database and string
	 * lookups.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception
	{
		host = new AppHost();
	}

	@After
	public void tearDown()
	{
		host.close();
	}

	/** Also the paging rule: after a refresh load more asks page 1, then page 2, again, and then no more. */
	@Test
	public void listShowsFocusPagesToNoMoreAndRefreshRestartsPaging()
	{
		open();
		assertEquals("Scenery 1", title(0));
		// The focus pager and its dots are found under category 1's list view.
		ViewPager focus = (ViewPager) list(1).findViewById(R.id.foucs_tab);
		ViewGroup dots = (ViewGroup) list(1).findViewById(R.id.foucs_nav);
		// Three dots, with dot 0 the current one at start.
		assertEquals(3, dots.getChildCount());
		assertEquals(R.drawable.ic_focus_nav_cur, dot(dots, 0));
		focus.setCurrentItem(2);
		// One host step lets the pager's page change reach the dots before they are read.
		host.step();
		assertEquals(R.drawable.ic_focus_nav_cur, dot(dots, 2));
		assertTrue(dot(dots, 0) != R.drawable.ic_focus_nav_cur);

		// Two footer taps grow the list from 20 to 40 to 50 rows, and after the short third page
		// the footer reads "no more".
		more(40);
		more(50);
		assertEquals("Scenery 50", title(49));
		atEnd(1);
		// Category 2's page also loads, with 12 rows, fewer than a full page of 20, and its footer
		// must read "no more" as well.
		await(() -> rows(2) == 12);
		host.run(500);
		atEnd(2);

		XListView list = list(1);
		// A down, a 400 px downward move and an up, all at x=10, form a pull-down gesture that
		// refreshes the list.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, 400 }, { MotionEvent.ACTION_UP, 400 } })
		{
			list.onTouchEvent(MotionEvent.obtain(0, 0, e[0], 10, e[1], 0));
		}
		// The refresh brings back the first 20 rows, and the next taps reach 40 and 50 again, so
		// paging restarted from page 1.
		await(() -> rows(1) == 20);
		host.run(500);
		more(40);
		assertEquals("Scenery 40", title(39));
		more(50);
		atEnd(1);
	}

	/** A category opened again shows its stored albums while the server does not answer. */
	@Test
	public void cachedPageShowsFirst() throws Exception
	{
		open();
		// From here every request goes to a closed port, so the second IndexActivity can only fill
		// its list from what the first one stored.
		AppHost.proxyToNowhere();
		host.start(IndexActivity.class, new Intent(app, IndexActivity.class));
		await(() -> rows(1) == 20);
		host.run(2000);
		assertEquals(20, rows(1));
		assertTrue(shown(1, R.id.page_content));
		// Stored rows are on screen, so the failure view must stay hidden.
		assertTrue(!shown(1, R.id.view_failure));
	}

	@Test
	public void noNetworkFailureAndEmptyShowFullPageAndRetryOnTap() throws Exception
	{
		DbUtils db = DbUtils.create(app);
		db.createTableIfNotExist(Cate.class);
		// Two categories are saved straight into the database for IndexActivity to build its pages
		// from. Id 5 is the one expected to end in the empty view.
		db.saveOrUpdateAll(Arrays.asList(new Gson().fromJson("[{id:1,name:'Scenery',position:0},{id:5,name:'None',position:1}]", Cate[].class)));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// The active network info is kept so it can be restored later. With none active, both
		// pages show the Wi-Fi view.
		shadowOf(cm).setActiveNetworkInfo(null);
		host.start(IndexActivity.class, new Intent(app, IndexActivity.class));
		await(() -> shown(1, R.id.view_wifi) && shown(5, R.id.view_wifi));

		shadowOf(cm).setActiveNetworkInfo(network);
		// The network is back but the proxy points at a closed port, so the retry ends in the
		// failure view. Once the proxy is back on the stub server, a tap on the failure view loads
		// the 20 rows.
		AppHost.proxyToNowhere();
		view(1, R.id.view_wifi).performClick();
		await(() -> shown(1, R.id.view_failure));
		host.server.useAsProxy();
		view(1, R.id.view_failure).performClick();
		await(() -> rows(1) == 20 && shown(1, R.id.page_content));

		// Category 5's retry completes but gives no albums, so its page shows the empty view.
		view(5, R.id.view_wifi).performClick();
		await(() -> shown(5, R.id.view_empty));
	}

	/** setting_indexAd 1: a load more pops the ad up only when setting_indexAdTime minutes have passed. */
	@Test
	public void popUpAdOnLoadMoreByInterval()
	{
		SharedPreferences prefs = app.getSharedPreferences("setting", Context.MODE_PRIVATE);
		long now = System.currentTimeMillis();
		// Ad on (type 1, every 240 minutes), last shown 239 minutes ago. The first load more is
		// one minute short, so no ad view is added and the stored time is unchanged.
		prefs.edit().putInt("setting_indexAd", 1).putInt("setting_indexAdType", 1).putInt("setting_indexAdTime", 240)
				.putLong("setting_indexAdShowLastTime", now - 239 * 60000L).commit();
		open();
		ViewGroup ad = (ViewGroup) view(1, R.id.ad_container);
		more(40);
		assertEquals(0, ad.getChildCount());
		assertEquals(now - 239 * 60000L, prefs.getLong("setting_indexAdShowLastTime", 0));

		// Moving the last show back to 241 minutes ago passes the 240-minute interval, so the next
		// load more adds one ad view and stores a time at or after now.
		prefs.edit().putLong("setting_indexAdShowLastTime", now - 241 * 60000L).commit();
		more(50);
		assertEquals(1, ad.getChildCount());
		assertTrue(prefs.getLong("setting_indexAdShowLastTime", 0) >= now);
	}

	private void open()
	{
		host.start(IndexActivity.class, new Intent(app, IndexActivity.class));
		await(() -> rows(1) == 20);
	}

	/** Taps the list's footer and waits for the given number of albums. */
	private void more(int expected)
	{
		// Taps category 1's footer only, waits up to 100 steps for the expected count, then gives
		// another 500 ms of app time.
		footer().performClick();
		await(() -> rows(1) == expected);
		host.run(500);
	}

	/** The list's footer says "no more", and a tap on it sends no request. */
	private void atEnd(int cate)
	{
		TextView footer = (TextView) list(cate).findViewById(R.id.xlistview_footer_txt);
		assertEquals(app.getString(R.string.tip_load_data_nomore), footer.getText().toString());
		// Counts the stub server's "list" hits before and after the tap. Equal counts show the tap
		// sent no request.
		int lists = host.server.hits("list");
		footer.performClick();
		host.run(500);
		assertEquals(lists, host.server.hits("list"));
	}

	private void await(BooleanSupplier shown)
	{
		// Up to 100 steps of 100 ms of app clock each, about 10 s. The final assert fails the test
		// if the condition never held.
		for (int i = 0; i < 100 && !shown.getAsBoolean(); i++)
		{
			host.step();
		}
		assertTrue(shown.getAsBoolean());
	}

	private CateFragment cate(int id)
	{
		for (Fragment f : ((FragmentActivity) host.current()).getSupportFragmentManager().getFragments())
		{
			// Only a fragment that already has its view counts. Otherwise null comes back, which
			// rows() turns into -1 and shown() into false.
			if (f instanceof CateFragment && ((CateFragment) f).getMId() == id && f.getView() != null)
			{
				return (CateFragment) f;
			}
		}
		return null;
	}

	private View view(int cate, int id)
	{
		return cate(cate).getView().findViewById(id);
	}

	private XListView list(int cate)
	{
		return (XListView) view(cate, R.id.listView);
	}

	private TextView footer()
	{
		return (TextView) list(1).findViewById(R.id.xlistview_footer_txt);
	}

	private ListAdapter albums(int cate)
	{
		// The list's adapter is a HeaderViewListAdapter wrapping the albums with header and
		// footer, so the albums adapter is unwrapped. It is null while the fragment or its adapter
		// is not there yet.
		return cate(cate) == null || list(cate).getAdapter() == null ? null : ((HeaderViewListAdapter) list(cate).getAdapter()).getWrappedAdapter();
	}

	private int rows(int cate)
	{
		// -1 stands for "not loaded", so it never matches an expected row count.
		return albums(cate) == null ? -1 : albums(cate).getCount();
	}

	private String title(int row)
	{
		return ((Album) albums(1).getItem(row)).getTitle();
	}

	private boolean shown(int cate, int id)
	{
		return cate(cate) != null && view(cate, id).isShown();
	}

	private static int dot(ViewGroup dots, int i)
	{
		// Identifies the image in the dot tagged "button" by the resource its drawable was created
		// from, read through Robolectric's drawable shadow.
		return shadowOf(((ImageView) dots.getChildAt(i).findViewWithTag("button")).getDrawable()).getCreatedFromResId();
	}
}
