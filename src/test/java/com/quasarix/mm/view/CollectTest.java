/*
 * Seeds Photo rows through xUtils' DbUtils and drives CollectActivity and CollectPageActivity
 * through the host. It checks list rows, page titles, button drawables, database fields and the
 * result the pager returns to the list. The static helpers wifiAndDb, save, rows, tapRow and image
 * are also used by DownloadTest. The last test collects through PageActivity's collect button
 * instead and reads the order the collection list then shows.
 */
package com.quasarix.mm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.quasarix.mm.AppHost;
import com.quasarix.mm.R;
import com.quasarix.mm.model.Album;
import com.quasarix.mm.model.Photo;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The collections list, its pager (uncollect, download, go to album) and the way back. */
@RunWith(RobolectricTestRunner.class)
public class CollectTest
{
	private AppHost mHost;
	private DbUtils mDb;

	@Before
	public void setUp() throws Exception
	{
		mHost = new AppHost();
		mDb = wifiAndDb();
	}

	/** On Wi-Fi the pagers load without the mobile-network dialog. */
	static DbUtils wifiAndDb()
	{
		Context app = RuntimeEnvironment.getApplication();
		AppHost.useWifi();
		return DbUtils.create(app);
	}

	@After
	public void tearDown()
	{
		mHost.close();
	}

	/** Stores photo k of the stub server's album 102 as PageActivity's addToCollect does. */
	static Photo save(DbUtils db, int k, String extra) throws Exception
	{
		Photo p = new Gson().fromJson("{id:" + (10200 + k) + ",albumId:102,url:'http://api.picapp.example:832/img/photo/102_" + k
				+ ".jpg',date:'2016-01-0" + k + "'," + extra + "}", Photo.class);
		db.save(p);
		return p;
	}

	/**
	 * Counts data rows only, leaving out the list's header and footer views.
	 */
	static int rows(ListView list)
	{
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/**
	 * Maps data row i to its child view by skipping the headers and subtracting the first visible
	 * position, because child views exist only for visible rows.
	 */
	static void tapRow(ListView list, int i)
	{
		list.getChildAt(list.getHeaderViewsCount() + i - list.getFirstVisiblePosition()).performClick();
	}

	static int image(Activity a, int id)
	{
		// Reads the drawable resource an ImageView's image was created from, which the tests use
		// to read button states.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private Photo stored(Photo p) throws Exception
	{
		return mDb.findFirst(Selector.from(Photo.class).where("url", "=", p.getUrl()));
	}

	@Test
	public void listOpensPagerThatUncollectsDownloadsAndGoesBack() throws Exception
	{
		// Two collected photos and one that is only downloaded; the list is expected to show just
		// the two collected.
		save(mDb, 1, "isCollected:true");
		Photo second = save(mDb, 2, "isCollected:true");
		save(mDb, 3, "localUrl:'/x.jpg'");
		CollectActivity collect = mHost.start(CollectActivity.class, new Intent());
		mHost.run(300);
		ListView list = collect.findViewById(R.id.listView);
		assertEquals(2, rows(list));

		// Tapping the second row opens the pager on it, titled "2/2".
		tapRow(list, 1);
		mHost.run(300);
		Activity page = mHost.current();
		assertTrue(page instanceof CollectPageActivity);
		assertEquals("2/2", ((TextView) page.findViewById(R.id.title_title)).getText().toString());
		assertEquals(R.drawable.ic_collect_cur, image(page, R.id.page_collect));

		// The download finishes later, so the loop steps until the icon turns current; the stored
		// row then points at a non-empty local file.
		page.findViewById(R.id.page_download).performClick();
		for (int i = 0; i < 100 && image(page, R.id.page_download) != R.drawable.ic_download_cur; i++)
		{
			mHost.step();
		}
		assertEquals(R.drawable.ic_download_cur, image(page, R.id.page_download));
		assertTrue(new File(stored(second).getLocalUrl()).length() > 0);

		// Uncollecting changes the icon and the stored row without any stepping.
		page.findViewById(R.id.page_collect).performClick();
		assertEquals(R.drawable.ic_collect, image(page, R.id.page_collect));
		assertFalse(stored(second).isCollected());

		page.findViewById(R.id.title_gotoAlbum).performClick();
		// The album screen is read from the started-activity queue, and its album id is 102, the
		// albumId of the saved photos.
		Intent album = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PageActivity.class.getName(), album.getComponent().getClassName());
		assertEquals(102, ((Album) album.getSerializableExtra("albumObject")).getId());

		page.findViewById(R.id.title_back).performClick();
		mHost.step();
		assertSame(collect, mHost.current());
		// Back returns result code 13 with the data-change flag set, and the list shows one row
		// fewer afterwards.
		assertEquals(13, shadowOf(page).getResultCode());
		assertTrue(shadowOf(page).getResultIntent().getBooleanExtra(CollectPageActivity.ISDATACHANGE, false));
		assertEquals(1, rows(list));
	}

	/** A pager opened when no photo is collected shows its failure view. */
	@Test
	public void pagerWithoutCollectedPhotosShowsFailure() throws Exception
	{
		// The only saved photo is not collected, so the pager has nothing to show.
		Activity page = mHost.start(CollectPageActivity.class, new Intent().putExtra("photo", save(mDb, 1, "localUrl:'/x.jpg'")));
		mHost.run(300);
		assertTrue(page.findViewById(R.id.view_failure).isShown());
	}

	/** Photos collected from a server album list by their date, not in the order collected. */
	@Test
	public void collectedPhotosListInDateOrder() throws Exception
	{
		Album album = new Album();
		album.setId(401);
		album.setListId(4);
		PageActivity page = mHost.start(PageActivity.class, new Intent(RuntimeEnvironment.getApplication(), PageActivity.class).putExtra("albumObject", album));
		ViewPager pager = page.findViewById(R.id.page_viewpager);
		for (int i = 0; i < 100 && (pager.getAdapter() == null || pager.getAdapter().getCount() < 2); i++)
		{
			mHost.step();
		}
		// Page 1 is collected before page 0, and each collect happens 300 ms after its page is
		// selected.
		for (int position : new int[] { 1, 0 })
		{
			pager.setCurrentItem(position);
			mHost.run(300);
			page.findViewById(R.id.page_collect).performClick();
		}
		ListView list = mHost.start(CollectActivity.class, new Intent()).findViewById(R.id.listView);
		mHost.run(300);
		assertEquals(2, rows(list));
		assertTrue(((Photo) list.getItemAtPosition(list.getHeaderViewsCount())).getUrl().endsWith("/401_1.jpg"));
		// both carry the server's date, which the order is by (NULL is not greater than "")
		assertEquals(2, mDb.findAll(Selector.from(Photo.class).where("date", ">", "")).size());
	}
}
