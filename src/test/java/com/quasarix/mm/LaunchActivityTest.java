/*
 * Runs LaunchActivity and LaunchAdActivity under AppHost with the stub server and checks the
 * launch flow and its timing. The splash stores the server's settings, waits for the stored launch
 * time, then opens the web launch ad, which opens IndexActivity after launchADTime. Other tests
 * check the three-second path with no network, that a splash destroyed early opens nothing, that
 * cached categories are cleared only when the server's count differs, and that each launch-ad
 * fragment type gives way to IndexActivity when no ad comes. waitFor lets replies arrive while the
 * app clock stands still, so host.run can measure the delays.
 */
package com.quasarix.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.quasarix.mm.model.Cate;
import com.quasarix.mm.view.AdBDLauncnFragment;
import com.quasarix.mm.view.AdGDTLauncnFragment;
import com.quasarix.mm.view.IndexActivity;
import com.quasarix.mm.view.LaunchActivity;
import com.quasarix.mm.view.LaunchAdActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The splash screen and the launch ad. */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest
{
	/**
	 * Read back as "setting_" + key, in the same order as the expected string in the first test.
	 */
	private static final String[] KEYS = { "adFlag", "launchTime", "launchADTime", "barAd", "barRefresh", "adTypeLaunch",
			"adTypePage", "adTypeBar", "indexAd", "indexBarAd", "indexAdTime", "indexAdType" };

	private AppHost host;
	private SharedPreferences prefs;
	private DbUtils db;

	@Before
	public void setUp() throws Exception
	{
		host = new AppHost();
		// The "setting" prefs file, where the app keeps the server's settings.
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE);
		db = DbUtils.create(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown()
	{
		host.close();
	}

	@Test
	public void splashStoresSettingsThenShowsTheWebAdThenIndexOnce() throws Exception
	{
		// The splash uses this stored 1 s, even though the server later stores a launchTime of 5.
		prefs.edit().putInt("setting_launchTime", 1).commit();
		Activity launch = launch();
		back(launch);
		// Up to 200 tries of 30 ms with the app clock stopped, until the settings reply has been
		// stored.
		waitFor(200, () -> prefs.contains("setting_launchADTime"));
		StringBuilder stored = new StringBuilder();
		for (String key : KEYS)
		{
			stored.append(prefs.getInt("setting_" + key, -1)).append(' ');
		}
		// Each key's int in KEYS order; a -1 would mark a key that was not stored.
		assertEquals("5 2 3 1 5 2 2 2 1 1 240 2 ", stored.toString());

		// the stored launchTime (1 s) holds the splash; Back changed nothing
		host.run(900);
		// Still the splash at 900 ms. By 1100 ms the 1 s delay has passed and the ad screen is on
		// top.
		assertSame(launch, host.current());
		host.run(200);
		Activity ad = host.current();
		assertTrue(ad instanceof LaunchAdActivity);
		// The web view loaded the launch ad page, matched by the end of its URL.
		assertTrue(shadowOf((WebView) ad.findViewById(R.id.ad_web)).getLastLoadedUrl().endsWith("pageAd.php?type=adLaunch"));

		// launchADTime 3 s after it opened, then IndexActivity started once
		back(ad);
		// At 2800 ms the ad is still shown. By 3000 ms IndexActivity replaces it, and 3000 ms more
		// show nothing else opening on top.
		host.run(2800);
		assertSame(ad, host.current());
		host.run(200);
		Activity index = host.current();
		assertTrue(index instanceof IndexActivity);
		host.run(3000);
		assertSame(index, host.current());

		// the update check asked the server and showed nothing
		assertEquals(1, host.server.hits("update"));
		// Null means no dialog was shown during the test.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void withoutStoredAdTimeTheSplashGoesToIndexAfterThreeSeconds()
	{
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network and no stored setting_launchADTime: the splash is expected to move on
		// after 3 s.
		shadowOf(cm).setActiveNetworkInfo(null);
		// a splash destroyed before its delay, as on recreation, opens nothing
		Robolectric.buildActivity(LaunchActivity.class).setup().pause().stop().destroy();
		// 3100 ms later nothing is on the stack, so the destroyed splash started no activity.
		host.run(3100);
		assertNull(host.current());
		Activity launch = launch();
		// Still the splash at 2900 ms and IndexActivity at 3100 ms, which puts the delay between
		// 2.9 and 3.1 s.
		host.run(2900);
		assertSame(launch, host.current());
		host.run(200);
		assertTrue(host.current() instanceof IndexActivity);
	}

	@Test
	public void cachedCategoriesAreDroppedOnlyWhenTheServerCountDiffers() throws Exception
	{
		// same count (4): kept
		seed("A", "B", "C", "D");
		launch();
		// Waits for the category request and the settings reply.
		waitFor(200, () -> host.server.hits("cate") == 1 && prefs.contains("setting_launchADTime"));
		// Never true: it only gives ten more 30 ms rounds for any clearing to happen before the
		// check.
		waitFor(10, () -> false);
		// Four seeded and four from the server, so the cache is kept.
		assertEquals("[A, B, C, D]", names().toString());

		// other count (3): dropped, so IndexActivity fetches them again
		db.deleteAll(Cate.class);
		// Three seeded against the server's four, so the table is emptied and one more category
		// request follows.
		seed("A", "B", "C");
		launch();
		waitFor(200, () -> names().isEmpty());
		assertEquals(2, host.server.hits("cate"));
	}

	@Test
	public void launchAdLeavesForIndexWhenNoAdComes()
	{
		Class<?>[] fragments = { AdGDTLauncnFragment.class, AdBDLauncnFragment.class };
		for (int type = 0; type < 2; type++)
		{
			// adTypeLaunch 0 selects AdGDTLauncnFragment and 1 selects AdBDLauncnFragment, as the
			// fragments array pairs them.
			prefs.edit().putInt("setting_adTypeLaunch", type).commit();
			FragmentActivity ad = host.start(LaunchAdActivity.class, new Intent());
			assertEquals(fragments[type], ad.getSupportFragmentManager().findFragmentById(R.id.page_ad).getClass());
			// One step later IndexActivity is on top because no ad comes, and 4 s more show it
			// stays on top.
			host.step();
			Activity index = host.current();
			assertTrue(index instanceof IndexActivity);
			host.run(4000);
			assertSame(index, host.current());
		}
	}

	private Activity launch()
	{
		return host.start(LaunchActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/** Presses and releases Back; the screen must stay. */
	private static void back(Activity activity)
	{
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(activity.isFinishing());
	}

	/** Lets the network answer while the app's clock stands still (timers do not fire). */
	private static void waitFor(int tries, BooleanSupplier done) throws InterruptedException
	{
		// Each try sleeps 30 ms so the stub server can answer on its own thread. idle() then runs
		// only tasks already due, so delayed posts stay pending.
		for (int i = 0; i < tries && !done.getAsBoolean(); i++)
		{
			Thread.sleep(30);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void seed(String... names) throws Exception
	{
		for (int i = 0; i < names.length; i++)
		{
			// Each Cate gets only a name and a position, and position i keeps the seeded order for
			// names().
			db.save(new Gson().fromJson("{\"name\":\"" + names[i] + "\",\"position\":" + i + "}", Cate.class));
		}
	}

	private List<String> names()
	{
		List<String> names = new ArrayList<String>();
		try
		{
			// Ordered by position, so the list follows the tab order.
			for (Object cate : db.findAll(Selector.from(Cate.class).orderBy("position")))
			{
				names.add(((Cate) cate).getName());
			}
		} catch (Exception e)
		{
			// Rethrown unchecked so names() can be called from a BooleanSupplier.
			throw new IllegalStateException(e);
		}
		return names;
	}
}
