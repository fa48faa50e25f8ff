/*
 * Drives PageActivity for album 401 inside an AppHost that is rebuilt before each test and closed
 * after it, and the host's stub server counts requests by file or path name. Each test opens the
 * album through open, then moves pages with go and waits with until, and both of these let the
 * host run. A check made right after a click therefore sees only what has run by then. State is
 * read back from the shared preferences file named setting and from the Photo table through
 * DbUtils.
 */
package com.quasarix.mm.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.quasarix.mm.AppHost;
import com.quasarix.mm.BaseAdFragment;
import com.quasarix.mm.R;
import com.quasarix.mm.model.Album;
import com.quasarix.mm.model.Photo;
import com.quasarix.mm.utils.Helper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The album pager, its photo pages, download and collect. Album 401 has 12 photos. */
@RunWith(RobolectricTestRunner.class)
public class PageActivityTest
{
	/**
	 * Folder of the stub server's data files, resolved against the working directory; the zoom
	 * test copies from it to build a server that lacks image.jpg.
	 */
	private static final String DATA = "stubs/server/data";
	/**
	 * Url of the album's first photo; tests look up its database row by this url, and replace _1.
	 * with _2. for the second photo.
	 */
	private static final String URL1 = "http://api.picapp.example:832/img/photo/401_1.jpg";
	private final Context mApp = RuntimeEnvironment.getApplication();
	private AppHost mHost;
	private PageActivity mPage;

	@Before
	public void setUp() throws Exception
	{
		// A fresh host per test; the photo-load test closes this one and swaps in another, which
		// tearDown then closes.
		mHost = new AppHost();
	}

	@After
	public void tearDown()
	{
		mHost.close();
	}

	@Test
	public void pagerPositionsTitleNavAndBarAd()
	{
		// With both settings at 4, the test expects an ad page after every fourth photo and a bar
		// ad replaced on every fourth page move.
		prefs().edit().putInt("setting_adFlag", 4).putInt("setting_barRefresh", 4).commit();
		open(true);
		// Twelve photos, an ad after each fourth, and a recommend page last: 12 + 3 + 1 = 16
		// pages.
		String[] pages = "1 2 3 4 ad 5 6 7 8 ad 9 10 11 12 ad rec".split(" ");
		assertEquals(pages.length, pager().getAdapter().getCount());
		Fragment barAd = null;
		for (int p = 0; p < pages.length; p++)
		{
			go(p);
			Fragment page = page(p);
			boolean photo = !pages[p].equals("ad") && !pages[p].equals("rec");
			assertEquals(photo, page instanceof PhotoFragment);
			assertEquals(pages[p].equals("ad"), page instanceof BaseAdFragment);
			assertEquals(pages[p].equals("rec"), page instanceof RecommendFragment);
			if (photo)
			{
				// A photo page's title is its photo number over the count; for example index 5
				// holds photo 5 and reads 5/12, because index 4 is an ad. The recommend page's
				// title is not checked.
				assertEquals(pages[p] + "/12", title());
				assertTrue(((PhotoFragment) page).getPhoto().getUrl().endsWith("401_" + pages[p] + ".jpg"));
			} else if (pages[p].equals("ad"))
			{
				assertEquals("", title());
			}
			assertEquals(photo, view(R.id.page_download).getVisibility() == View.VISIBLE);
			ViewGroup nav = (ViewGroup) view(R.id.page_nav);
			assertEquals(pages.length, nav.getChildCount());
			for (int i = 0; i < pages.length; i++)
			{
				// Indicators up to and including the current page are lit: at p = 2 the first
				// three show page_nav_cur.
				int color = i <= p ? R.color.page_nav_cur : R.color.page_nav_background;
				assertEquals(mApp.getResources().getColor(color), ((ColorDrawable) nav.getChildAt(i).getBackground()).getColor());
			}
			Fragment ad = mPage.getSupportFragmentManager().findFragmentById(R.id.page_ad);
			// The bar ad fragment must change exactly when p is 0, 4, 8 or 12; at p = 0 barAd is
			// still null, so the first fragment counts as new.
			assertEquals(p % 4 == 0, ad != barAd);
			barAd = ad;
		}
	}

	@Test
	public void photoTapTogglesRememberedBarsAndShareCancels()
	{
		open(true);
		// title_right opens the share dialog, and its cancel button must dismiss it.
		view(R.id.title_right).performClick();
		Dialog share = ShadowDialog.getLatestDialog();
		assertTrue(share.isShowing());
		share.findViewById(R.id.share_cancel).performClick();
		assertFalse(share.isShowing());

		tapPhoto(0);
		assertEquals(View.INVISIBLE, view(R.id.title_wrap).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.page_btn_warp).getVisibility());
		// The getter defaults to 1, so only a written 0 passes; the last check defaults to 0 for
		// the same reason.
		assertEquals(0, prefs().getInt("setting_photoBar", 1));
		go(1);
		assertEquals(View.INVISIBLE, view(R.id.title_wrap).getVisibility());
		// The last page is the recommend page, where the title bar shows even though the
		// remembered setting hides it.
		go(pager().getAdapter().getCount() - 1);
		assertEquals(View.VISIBLE, view(R.id.title_wrap).getVisibility());
		go(1);
		tapPhoto(1);
		assertEquals(View.VISIBLE, view(R.id.title_wrap).getVisibility());
		assertEquals(1, prefs().getInt("setting_photoBar", 0));
	}

	@Test
	public void mobileNetworkAsksBeforeLoading()
	{
		// open(false) skips the switch to Wi-Fi, and the test expects the page_wifi_alert question
		// before anything loads.
		open(false);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(mApp.getString(R.string.page_wifi_alert), ((TextView) ask.findViewById(R.id.txt_msg)).getText().toString());
		ask.findViewById(R.id.btn_neg).performClick();
		// One step lets the finish run; no article request may have reached the server.
		mHost.step();
		assertTrue(mPage.isFinishing());
		assertEquals(0, mHost.server.hits("article"));

		open(false);
		ask = ShadowDialog.getLatestDialog();
		ask.findViewById(R.id.btn_pos).performClick();
		until(() -> title().equals("1/12"));
		assertFalse(ask.isShowing());

		// With setting_wifi_down set, the count of shown dialogs must not grow, so no question
		// appears.
		prefs().edit().putBoolean("setting_wifi_down", true).commit();
		int dialogs = ShadowDialog.getShownDialogs().size();
		open(false);
		until(() -> title().equals("1/12"));
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void photoLoadsLocalCopyRetriesAfterErrorAndZooms() throws Exception
	{
		// A server whose photo requests break until image.jpg is back in its data folder
		Path data = Files.createTempDirectory("data");
		for (String name : "ad.html albums.json apps.json cates.json setting.json update.json".split(" "))
		{
			Files.copy(Paths.get(DATA, name), data.resolve(name));
		}
		// The host is rebuilt with mm.stub.data pointing at the copy; the property is set only
		// while this host is built.
		mHost.close();
		System.setProperty("mm.stub.data", data.toString());
		mHost = new AppHost();
		System.clearProperty("mm.stub.data");
		// The file name joins the album id and the photo's file name, the same name the download
		// test finds. The Photo row saved below points page 0 at this copy.
		File file = new File(Helper.getDownloadPath(mApp), "401_401_1.jpg");
		Files.copy(Paths.get(DATA, "image.jpg"), file.toPath());
		DbUtils db = DbUtils.create(mApp);
		db.createTableIfNotExist(Photo.class);
		db.save(new Gson().fromJson("{\"url\":\"" + URL1 + "\",\"localUrl\":\"" + file + "\"}", Photo.class));
		open(true);
		until(() -> photoView(0, R.id.photo_loading).getVisibility() == View.GONE);
		assertEquals(View.GONE, photoView(0, R.id.photo_error).getVisibility());
		// Zero hits for 401_1.jpg shows the page used the local copy.
		assertEquals(0, mHost.server.hits("401_1.jpg"));

		// Page 1 has no local copy and the server has no image.jpg yet, so its load ends on the
		// error view.
		View error = photoView(1, R.id.photo_error);
		until(() -> error.getVisibility() == View.VISIBLE);
		Files.copy(Paths.get(DATA, "image.jpg"), data.resolve("image.jpg"));
		// Hits counted before the retry, so the check below proves the error click requested the
		// photo again.
		int failed = mHost.server.hits("401_2.jpg");
		error.performClick();
		until(() -> photoView(1, R.id.photo_loading).getVisibility() == View.GONE);
		assertEquals(View.GONE, error.getVisibility());
		assertTrue(mHost.server.hits("401_2.jpg") > failed);

		ImageView photo = (ImageView) photoView(0, R.id.photo_item);
		float[] before = new float[9];
		photo.getImageMatrix().getValues(before);
		// Two taps 100 ms apart at the centre make a double tap, which must zoom. after[0] is the
		// matrix's x scale, so 1.0 before needs more than 1.5 after.
		touch(photo, 0);
		touch(photo, 100);
		mHost.run(1000);
		float[] after = new float[9];
		photo.getImageMatrix().getValues(after);
		assertTrue(after[0] > before[0] * 1.5f);
	}

	@Test
	public void downloadSavesJpegOnceAndTips() throws Exception
	{
		open(true);
		ImageView button = (ImageView) view(R.id.page_download);
		button.performClick();
		until(() -> image(button) == R.drawable.ic_download_cur);
		File file = new File(Helper.getDownloadPath(mPage), "401_401_1.jpg");
		byte[] bytes = Files.readAllBytes(file.toPath());
		// Checks that the saved file starts with FF D8, as every JPEG does.
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, new byte[] { bytes[0], bytes[1] });
		// The Photo row keeps the saved path as its localUrl.
		assertEquals(file.getPath(), stored(URL1).getLocalUrl());
		assertTip(R.string.tip_download);

		// After the tip has had time to pass, a second click must show the same tip without
		// requesting the photo again.
		mHost.run(2000);
		int hits = mHost.server.hits("401_1.jpg");
		button.performClick();
		mHost.run(1000);
		assertTip(R.string.tip_download);
		assertEquals(hits, mHost.server.hits("401_1.jpg"));

		// a file that cannot be written is not recorded as downloaded
		new File(Helper.getDownloadPath(mPage), "401_401_2.jpg/x").mkdirs();
		// A directory named 401_401_2.jpg now stands where the second photo would be saved.
		go(1);
		button.performClick();
		until(() -> mApp.getString(R.string.tip_downloaderror).equals(tipText()));
		// A further 500 ms checks that the error tip stays and is not replaced.
		mHost.run(500);
		assertTip(R.string.tip_downloaderror);
		// No row for the second photo's url, and the button falls back to its plain icon.
		assertNull(stored(URL1.replace("_1.", "_2.")));
		assertEquals(R.drawable.ic_download, image(button));
	}

	@Test
	public void collectIsStoredByUrl() throws Exception
	{
		open(true);
		ImageView button = (ImageView) view(R.id.page_collect);
		button.performClick();
		// Collecting takes effect at once, with no waiting.
		assertEquals(R.drawable.ic_collect_cur, image(button));
		assertTip(R.string.tip_collect);
		assertTrue(stored(URL1).isCollected());
		go(1);
		// The icon follows the stored state of the current page's photo: off for page 1, on again
		// back on page 0.
		assertEquals(R.drawable.ic_collect, image(button));
		go(0);
		assertEquals(R.drawable.ic_collect_cur, image(button));
		button.performClick();
		assertEquals(R.drawable.ic_collect, image(button));
		assertTip(R.string.tip_collect_cancel);
		assertFalse(stored(URL1).isCollected());
	}

	/** Opens album 401 as an album row does; on Wi-Fi waits for its photos. */
	private void open(boolean wifi)
	{
		if (wifi)
		{
			wifi();
		}
		Album album = new Album();
		album.setId(401);
		album.setListId(4);
		album.setUrl("http://api.picapp.example:832/img/cover/401.jpg");
		// mPage is replaced on each call, so the helpers below always read the latest activity.
		mPage = mHost.start(PageActivity.class, new Intent(mApp, PageActivity.class).putExtra("albumObject", album));
		if (wifi)
		{
			until(() -> title().equals("1/12"));
		}
	}

	private void wifi()
	{
		AppHost.useWifi();
	}

	private SharedPreferences prefs()
	{
		return mApp.getSharedPreferences("setting", Context.MODE_PRIVATE);
	}

	private void until(BooleanSupplier condition)
	{
		// At most 400 host steps; the final assert turns a timeout into a test failure instead of
		// a hang.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++)
		{
			mHost.step();
		}
		assertTrue(condition.getAsBoolean());
	}

	private ViewPager pager()
	{
		return (ViewPager) view(R.id.page_viewpager);
	}

	private void go(int position)
	{
		pager().setCurrentItem(position);
		// 500 ms lets the page change and its listeners settle before the checks.
		mHost.run(500);
	}

	private View view(int id)
	{
		return mPage.findViewById(id);
	}

	private String title()
	{
		return ((TextView) view(R.id.title_title)).getText().toString();
	}

	private Fragment page(int position)
	{
		// ViewPager has no getter for its pages, so the fragment is reached through the adapter's
		// instantiateItem.
		return (Fragment) pager().getAdapter().instantiateItem(pager(), position);
	}

	private View photoView(int position, int id)
	{
		return page(position).getView().findViewById(id);
	}

	/** Taps the loaded photo at the given page as a finger does, and lets the tap settle. */
	private void tapPhoto(int position)
	{
		// Waits for the load so the tap lands on a shown photo.
		until(() -> photoView(position, R.id.photo_loading).getVisibility() == View.GONE);
		touch(photoView(position, R.id.photo_item), 0);
		mHost.run(1000);
	}

	private void touch(View v, long later)
	{
		// Down and up 50 ms apart at the view's centre, starting later ms from now; two calls with
		// later 0 and 100 make a double tap.
		long t = SystemClock.uptimeMillis() + later;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
	}

	private static int image(ImageView v)
	{
		// Robolectric records which resource a drawable was created from, so icons are compared by
		// drawable id.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	private Photo stored(String url) throws Exception
	{
		// Null when no row has this url.
		return DbUtils.create(mApp).findFirst(Selector.from(Photo.class).where("url", "=", url));
	}

	private void assertTip(int text)
	{
		// The tip is the latest dialog shown, and it must still be showing.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(mApp.getString(text), tipText());
	}

	private String tipText()
	{
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tipdialog_txt)).getText().toString();
	}
}
