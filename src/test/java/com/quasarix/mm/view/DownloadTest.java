/*
 * Writes one-byte files into the app's download folder with matching Photo rows, then drives
 * DownloadActivity and DownloadPageActivity, reusing CollectTest's helpers for saving rows,
 * counting them and tapping them. The tests cover the empty list, edit mode with check, check all
 * and delete, a pager whose database query fails, and the result the pager returns to the list.
 * mList is set by open, so tap and text act on the list opened last and need open to have run
 * first.
 */
package com.quasarix.mm.view;

import static com.quasarix.mm.view.CollectTest.rows;
import static com.quasarix.mm.view.CollectTest.save;
import static com.quasarix.mm.view.CollectTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.quasarix.mm.AppHost;
import com.quasarix.mm.R;
import com.quasarix.mm.model.Photo;
import com.quasarix.mm.utils.Helper;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The downloads list, its empty state, edit mode with check, check all and delete, and its pager. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
	private AppHost mHost;
	private DbUtils mDb;
	private DownloadActivity mList;

	@Before
	public void setUp() throws Exception
	{
		mHost = new AppHost();
		mDb = CollectTest.wifiAndDb();
	}

	@After
	public void tearDown()
	{
		mHost.close();
	}

	/** A downloaded photo: its file and its row. */
	private File download(int k) throws Exception
	{
		// The file is named 102_k.jpg to match the url save gives photo k, and the row's localUrl
		// is this file's path.
		File f = new File(Helper.getDownloadPath(RuntimeEnvironment.getApplication()), "102_" + k + ".jpg");
		Files.write(f.toPath(), new byte[] { 1 });
		save(mDb, k, "localUrl:'" + f.getPath() + "'");
		return f;
	}

	private ListView open()
	{
		// Starts the list and waits 300 ms for its rows to load.
		mList = mHost.start(DownloadActivity.class, new Intent());
		mHost.run(300);
		return mList.findViewById(R.id.listView);
	}

	private void tap(int id)
	{
		// Each tap is followed by 200 ms of running the host.
		mList.findViewById(id).performClick();
		mHost.run(200);
	}

	private String text(int id)
	{
		return ((TextView) mList.findViewById(id)).getText().toString();
	}

	@Test
	public void emptyStateWhenNothingDownloaded() throws Exception
	{
		// A photo that is only collected has no localUrl, so the list still counts as empty and
		// the edit button stays hidden.
		save(mDb, 1, "isCollected:true");
		open();
		assertTrue(mHost.texts().contains(mList.getString(R.string.page_download_empty)));
		assertFalse(mList.findViewById(R.id.title_edit).isShown());
	}

	@Test
	public void editChecksAndDeletesTheCheckedFiles() throws Exception
	{
		File[] files = { download(1), download(2), download(3) };
		ListView list = open();
		assertEquals(3, rows(list));

		tap(R.id.title_edit);
		assertTrue(mList.findViewById(R.id.list_bar_edit).isShown());
		assertTrue(list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.download_item_check).isShown());
		// Deleting with nothing checked removes no file.
		tap(R.id.list_btn_delete_wrap);
		assertTrue(files[0].exists() && files[1].exists() && files[2].exists());

		// Check all sets the count to 3 and changes its label to the uncheck text; tapping row 1
		// drops the count to 2 and brings back the check-all label.
		tap(R.id.list_btn_checkall);
		assertEquals("3", text(R.id.list_btn_checkcount));
		assertEquals(mList.getString(R.string.uncheckall), text(R.id.list_btn_checkall));
		tapRow(list, 1);
		mHost.run(200);
		assertEquals("2", text(R.id.list_btn_checkcount));
		assertEquals(mList.getString(R.string.checkall), text(R.id.list_btn_checkall));

		// Deleting removes the two checked files and keeps row 1's file. Photo 10201 (k=1) keeps
		// its row with an empty localUrl, one row remains listed and edit mode ends.
		tap(R.id.list_btn_delete_wrap);
		assertFalse(files[0].exists() || files[2].exists());
		assertTrue(files[1].exists());
		assertEquals("", mDb.<Photo>findFirst(Selector.from(Photo.class).where("id", "=", 10201)).getLocalUrl());
		assertEquals(1, rows(list));
		assertFalse(mList.findViewById(R.id.list_bar_edit).isShown());
	}

	@Test
	public void pagerShowsFailureWhenTheQueryFails()
	{
		// a Photo table without the localUrl column makes the query throw
		RuntimeEnvironment.getApplication().openOrCreateDatabase("xUtils.db", 0, null).execSQL("CREATE TABLE Photo (id INTEGER PRIMARY KEY)");
		// The failing query leaves the pager on its failure view.
		Activity page = mHost.start(DownloadPageActivity.class, new Intent().putExtra("photo", new Photo()));
		mHost.run(300);
		assertTrue(page.findViewById(R.id.view_failure).isShown());
	}

	@Test
	public void rowOpensPagerThatClosesWithResult() throws Exception
	{
		download(1);
		download(2);
		// Tapping row 1 opens the pager on the second of the two downloads.
		tapRow(open(), 1);
		mHost.run(300);
		Activity page = mHost.current();
		assertTrue(page instanceof DownloadPageActivity);
		assertEquals("2/2", ((TextView) page.findViewById(R.id.title_title)).getText().toString());

		// After a collect in the pager, back returns result code 13 with isDataChange set and the
		// list comes back to the front.
		page.findViewById(R.id.page_collect).performClick();
		page.findViewById(R.id.title_back).performClick();
		mHost.step();
		assertSame(mList, mHost.current());
		assertEquals(13, shadowOf(page).getResultCode());
		assertTrue(shadowOf(page).getResultIntent().getBooleanExtra("isDataChange", false));
	}
}
