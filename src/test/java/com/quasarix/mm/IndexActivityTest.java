/*
 * Runs IndexActivity under AppHost against the stub server and checks its category tabs, its
 * pager, and the category order edited in MoreActivity. The first test loads four categories and
 * checks that the highlight follows both tab taps and pager moves without new list or focus
 * requests. It also checks that a second start makes no further category request, and that the
 * first Back only adds a toast while the second finishes the activity. The second test opens More,
 * checks its three buttons, drags a category cell to a new place, and checks the new order is
 * stored and then shown by the tabs.
 */
package com.quasarix.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.quasarix.mm.model.Cate;
import com.quasarix.mm.view.CollectActivity;
import com.quasarix.mm.view.DownloadActivity;
import com.quasarix.mm.view.IndexActivity;
import com.quasarix.mm.view.MoreActivity;
import com.quasarix.mm.view.SettingActivity;

import java.util.List;

import org.askerov.dynamicgrid.DynamicGridView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The home tabs and pager, and the category order edited in More. */
@RunWith(RobolectricTestRunner.class)
public class IndexActivityTest
{
	private AppHost host;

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

	@Test
	public void tabsFromTheServerFollowThePagerAndBackTwiceExits() throws Exception
	{
		Activity index = index("[Scenery, City, Animals, Flowers]");
		// The four categories from the server were saved to the database.
		assertEquals(4, DbUtils.create(index).findAll(Selector.from(Cate.class)).size());
		assertCurrent(index, 0, "Scenery 1");
		// all four pages are alive (offscreen limit 3): switching tabs reloads none of them
		for (int i = 0; i < 300 && (host.server.hits("list") < 4 || host.server.hits("focus") < 4); i++)
		{
			// Up to 300 steps, until the stub server has seen at least four list and four focus
			// requests.
			host.step();
		}
		host.run(500);
		// Request counts once loading has settled. Any page reloaded by a later tab switch would
		// raise them.
		int lists = host.server.hits("list");
		int focuses = host.server.hits("focus");
		// Scenery's page view, kept so identity can show it was not rebuilt.
		View scenery = page(index, 0).getView();

		((View) tab(index, 2).getParent()).performClick();
		// The click above targets the parent of tab 2's text view. One step lets the switch take
		// effect before checking.
		host.step();
		assertCurrent(index, 2, "Animals 1");
		pager(index).setCurrentItem(1);
		host.step();
		assertCurrent(index, 1, "City 1");
		host.run(500);
		assertEquals(lists, host.server.hits("list"));
		assertEquals(focuses, host.server.hits("focus"));
		assertSame(scenery, page(index, 0).getView());

		// a second start reads the saved categories
		Activity again = index("[Scenery, City, Animals, Flowers]");
		// Still one "cate" request in total, so the second IndexActivity took its categories from
		// the database.
		assertEquals(1, host.server.hits("cate"));

		// Toast count before Back: the first press must add exactly one toast and leave the
		// activity running, and the second must finish it.
		int toasts = ShadowToast.shownToastCount();
		back(again);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertFalse(again.isFinishing());
		back(again);
		assertTrue(again.isFinishing());
	}

	@Test
	public void moreReordersByDragSavesAndReloadsTheTabs() throws Exception
	{
		Activity index = index("[Scenery, City, Animals, Flowers]");
		// One step lets AppHost start the requested MoreActivity as the top screen.
		index.findViewById(R.id.more_to_cate_manager).performClick();
		host.step();
		Activity more = host.current();
		assertTrue(more instanceof MoreActivity);
		DynamicGridView grid = (DynamicGridView) more.findViewById(R.id.more_cate);
		assertEquals("[Scenery, City, Animals, Flowers]", AppHost.texts(grid).toString());

		// Each button must open its screen, and Back from that screen must return to the same
		// MoreActivity instance.
		int[] buttons = { R.id.more_btnCollect, R.id.more_btnDownload, R.id.more_btnSetting };
		Class<?>[] screens = { CollectActivity.class, DownloadActivity.class, SettingActivity.class };
		for (int i = 0; i < 3; i++)
		{
			more.findViewById(buttons[i]).performClick();
			host.step();
			assertEquals(screens[i], host.current().getClass());
			host.current().onBackPressed();
			host.step();
			assertEquals(more, host.current());
		}

		// long-press Scenery, drag it onto Animals, lift
		touch(grid, MotionEvent.ACTION_DOWN, 0);
		// Holding the press for one second of app time makes it a long press, which puts the grid
		// into edit mode.
		host.run(1000);
		assertTrue(grid.isEditMode());
		// The finger moves onto cell 2 (Animals) and lifts there. 400 ms lets the drop finish and
		// edit mode end.
		touch(grid, MotionEvent.ACTION_MOVE, 2);
		touch(grid, MotionEvent.ACTION_UP, 2);
		host.run(400);
		assertFalse(grid.isEditMode());
		assertEquals("[City, Animals, Scenery, Flowers]", AppHost.texts(grid).toString());
		StringBuilder saved = new StringBuilder();
		// Rows read back ordered by position must follow the new order, showing the drag was
		// saved.
		for (Object cate : DbUtils.create(more).findAll(Selector.from(Cate.class).orderBy("position")))
		{
			saved.append(((Cate) cate).getName()).append(' ');
		}
		assertEquals("City Animals Scenery Flowers ", saved.toString());

		// The index_btn_more view in MoreActivity leads back. Up to 50 steps wait for
		// IndexActivity's tabs to show the new order.
		more.findViewById(R.id.index_btn_more).performClick();
		for (int i = 0; i < 50 && !tabs(index).equals("[City, Animals, Scenery, Flowers]"); i++)
		{
			host.step();
		}
		assertEquals(index, host.current());
		assertEquals("[City, Animals, Scenery, Flowers]", tabs(index));
		// Page 0 is now City, with its first album shown.
		assertCurrent(index, 0, "City 1");
	}

	/** Starts IndexActivity and waits for its tabs. */
	private Activity index(String tabs)
	{
		Activity index = host.start(IndexActivity.class, new Intent(RuntimeEnvironment.getApplication(), IndexActivity.class));
		// Up to 300 steps, after which the tab text must match exactly.
		for (int i = 0; i < 300 && !tabs(index).equals(tabs); i++)
		{
			host.step();
		}
		assertEquals(tabs, tabs(index));
		return index;
	}

	private static String tabs(Activity index)
	{
		// Visible texts of the tab strip in view order, for example "[Scenery, City, Animals,
		// Flowers]".
		return AppHost.texts(index.findViewById(R.id.index_nav_wrap)).toString();
	}

	private static ViewPager pager(Activity index)
	{
		return (ViewPager) index.findViewById(R.id.index_viewpager);
	}

	private static Fragment page(Activity index, int position)
	{
		ViewPager pager = pager(index);
		// The test relies on this returning the fragment already held for that position;
		// assertSame on its view depends on that.
		return (Fragment) pager.getAdapter().instantiateItem(pager, position);
	}

	private static TextView tab(Activity index, int position)
	{
		// Indexes the RecyclerView's laid-out children, so it assumes every tab is on screen.
		return (TextView) ((RecyclerView) index.findViewById(R.id.index_nav_wrap)).getChildAt(position).findViewById(R.id.index_nav_txt);
	}

	/** Only the tab at position is highlighted, and the page shown is its category's album list. */
	private void assertCurrent(Activity index, int position, String album)
	{
		ViewPager pager = pager(index);
		assertEquals(position, pager.getCurrentItem());
		Fragment page = page(index, position);
		// Waits up to 300 steps for the page to show the given album title.
		for (int i = 0; i < 300 && !AppHost.texts(page.getView()).contains(album); i++)
		{
			host.step();
		}
		assertTrue(AppHost.texts(page.getView()).contains(album));
		for (int i = 0; i < 4; i++)
		{
			// The current tab must use page_nav_cur and the others color_999999. The loop assumes
			// exactly four tabs.
			int color = index.getResources().getColor(i == position ? R.color.page_nav_cur : R.color.color_999999);
			assertEquals(color, tab(index, i).getCurrentTextColor());
		}
	}

	private static void back(Activity activity)
	{
		// Both a down and an up are dispatched, so the activity receives a complete key press.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** A finger event at the centre of the grid's cell. */
	private static void touch(DynamicGridView grid, int action, int cell)
	{
		View v = grid.getChildAt(cell);
		long now = SystemClock.uptimeMillis();
		// The cell's centre in grid coordinates, with down time and event time both the current
		// uptime.
		grid.dispatchTouchEvent(MotionEvent.obtain(now, now, action, (v.getLeft() + v.getRight()) / 2f, (v.getTop() + v.getBottom()) / 2f, 0));
	}
}
