/*
 * Opens PageActivity for album 101 in list 1 on Wi-Fi, waits for its pager to fill, jumps to the
 * last page and waits until the grid there holds six tiles. It then checks the first tile's title
 * and taps that tile. The test expects a different activity to come forward, with an album extra
 * of id 145 and the text "1/6" among the host's texts. The host is created inside the test and
 * closed in tearDown.
 */
package com.quasarix.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.TextView;

import com.quasarix.mm.model.Album;
import com.quasarix.mm.view.PageActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The recommend grid, last page of an album's pager. */
@RunWith(RobolectricTestRunner.class)
public class RecommendFragmentTest
{
	private AppHost host;

	@After
	public void tearDown()
	{
		host.close();
	}

	@Test
	public void recommendedAlbumOpensInPager() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		AppHost.useWifi();
		host = new AppHost();
		Album album = new Album();
		album.setId(101);
		album.setListId(1);
		host.start(PageActivity.class, new Intent(app, PageActivity.class).putExtra("albumObject", album));
		ViewPager pager = (ViewPager) host.current().findViewById(R.id.page_viewpager);
		// Polls up to 100 steps until the adapter exists and has pages, because the last index is
		// read from getCount right after the loop and an empty adapter would give -1.
		for (int i = 0; i < 100 && (pager.getAdapter() == null || pager.getAdapter().getCount() == 0); i++)
		{
			host.step();
		}
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		GridView grid = null;
		// The grid is looked up again on every step because the last page's view may not exist yet
		// just after setCurrentItem. The bound of 100 keeps the loop from running forever; the
		// assertions below then report any shortfall.
		for (int i = 0; i < 100 && (grid == null || grid.getChildCount() < 6); i++)
		{
			host.step();
			grid = (GridView) pager.findViewById(R.id.listView);
		}
		assertEquals(6, grid.getChildCount());
		assertEquals("Scenery 45", ((TextView) grid.getChildAt(0).findViewById(R.id.list_item_title)).getText().toString());

		// The current activity is kept so the check after the click can tell that a different one
		// has come forward.
		Activity page = host.current();
		grid.getChildAt(0).performClick();
		host.run(1000);
		assertTrue(host.current() != page);
		assertEquals(145, ((Album) host.current().getIntent().getSerializableExtra("albumObject")).getId());
		assertTrue(host.texts().contains("1/6"));
	}
}
