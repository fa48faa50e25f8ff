/*
 * Drives SettingActivity and the screens it opens against the host's server. Results are read from
 * views, dialogs, shared preferences, cached files and the intents collected in host.outside. Each
 * test gets a fresh host and Wi-Fi in setUp, and the host is closed in tearDown. The click, until
 * and open helpers step the host after each UI action. download checks for an update, confirms the
 * offer and records every text the progress dialog then shows, while sign sets the signatures the
 * install check compares and compare reads UpdateUtil's verdict directly. Tests change
 * host.server's state (offered version, stop, proxy) before acting.
 */
package com.quasarix.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lidroid.xutils.HttpUtils;
import com.quasarix.mm.stub.ApiServer;
import com.quasarix.mm.utils.UpdateUtil;
import com.quasarix.mm.view.AboutActivity;
import com.quasarix.mm.view.FeedbackActivity;
import com.quasarix.mm.view.SettingActivity;
import com.quasarix.mm.view.SettingRecommendActivity;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** Settings and the screens it opens: feedback, update, app recommend, about. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest
{
	/**
	 * The text the download dialog ends with when an update fails; update looks for it among the
	 * recorded tips.
	 */
	private static final String FAILED = "更新失败,请稍候再试";
	private AppHost host;
	private Context app;

	@Before
	public void setUp() throws Exception
	{
		host = new AppHost();
		app = RuntimeEnvironment.getApplication();
		AppHost.useWifi();
	}

	@After
	public void tearDown()
	{
		host.close();
	}

	@Test
	public void settings() throws Exception
	{
		// The file is 3 << 19 = 1,572,864 bytes, which is 1.5 × 1,048,576, so the cache size is
		// expected to read "1.50M".
		File cached = new File(Glide.getPhotoCacheDir(app), "photo");
		Files.write(cached.toPath(), new byte[3 << 19]);
		Activity a = host.start(SettingActivity.class, new Intent());
		TextView count = (TextView) a.findViewById(R.id.setting_clearCache_count);
		assertEquals("1.50M", count.getText().toString());
		a.findViewById(R.id.setting_switch_wifi).performClick();
		assertTrue(app.getSharedPreferences("setting", 0).getBoolean("setting_wifi_down", false));
		// Clearing the cache asks for confirmation; the positive button of the newest dialog
		// confirms it, after which the file is gone and the count reads "0.00M".
		click(R.id.setting_clearCache);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
		assertFalse(cached.exists());
		assertEquals("0.00M", count.getText().toString());
		// the server offers 1.0, the app's own version
		click(R.id.setting_checkappupdate);
		until(() -> "Already the newest version".equals(text(ShadowDialog.getLatestDialog(), R.id.tipdialog_txt)));
		assertEquals("Already the newest version", text(ShadowDialog.getLatestDialog(), R.id.tipdialog_txt));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.GONE, a.findViewById(R.id.setting_update_new).getVisibility());
		// a newer version shows the marker; the switch comes back as saved
		host.server.setUpdateVersion("2.0");
		// A second SettingActivity shows the new-version marker without any click, and its Wi-Fi
		// switch reflects the preference written earlier in this test.
		Activity b = host.start(SettingActivity.class, new Intent());
		until(() -> b.findViewById(R.id.setting_update_new).isShown());
		assertTrue(b.findViewById(R.id.setting_update_new).isShown());
		assertTrue(((CheckBox) b.findViewById(R.id.setting_switch_wifi)).isChecked());
	}

	@Test
	public void appRecommendRetriesOnTap() throws Exception
	{
		// With the proxy pointed nowhere the first load fails and the failure view shows;
		// switching the proxy to the server and tapping that view loads the list.
		AppHost.proxyToNowhere();
		open(R.id.setting_application_recommend);
		View failure = host.current().findViewById(R.id.view_failure);
		until(failure::isShown);
		assertTrue(failure.isShown());
		host.server.useAsProxy();
		failure.performClick();
		until(() -> host.texts().contains("Sky Map"));
		assertTrue(host.current() instanceof SettingRecommendActivity);
		assertTrue(host.texts().containsAll(Arrays.asList("Weather Now", "Pocket Notes", "Sky Map")));
		ListView list = (ListView) host.current().findViewById(R.id.page_content);
		// Row 1 is the second app in the list, and its click records a VIEW intent for that app's
		// download address in host.outside.
		list.performItemClick(list.getChildAt(1), 1, 1);
		host.step();
		assertEquals(Intent.ACTION_VIEW, host.outside.get(0).getAction());
		assertEquals("http://m.apprecommend.example/download/notes.apk", host.outside.get(0).getDataString());
	}

	@Test
	public void about()
	{
		open(R.id.setting_about);
		assertTrue(host.current() instanceof AboutActivity);
		assertTrue(host.texts().contains("Version 1.0"));
		ImageView pic = (ImageView) host.current().findViewById(R.id.about_pic);
		until(() -> pic.getDrawable() != null);
		assertTrue(pic.getDrawable() != null);
		// Exactly one server hit on the image name shows the about picture was fetched once.
		assertEquals(1, host.server.hits("2vm.png"));
	}

	@Test
	public void feedback()
	{
		// Submitting empty content shows the alert tip, and half a second later the server still
		// has no feedback request.
		Activity f = feedback("");
		assertEquals(R.drawable.tipdialog_alert, tipPic());
		host.run(500);
		assertEquals(0, host.server.hits("feedback"));
		((EditText) f.findViewById(R.id.feedback_contact)).setText("me@mail.example");
		// This call stays on the open FeedbackActivity, so the contact typed just above is sent
		// too; the content mixes '&', '=' and non-ASCII text to check it arrives unchanged.
		feedback("fast & good = 好");
		until(() -> tipPic() == R.drawable.ic_tip_success);
		List<ApiServer.Feedback> sent = host.server.feedbacks();
		assertEquals(1, sent.size());
		assertEquals("fast & good = 好", sent.get(0).content);
		assertEquals("me@mail.example", sent.get(0).contact);
		// The user agent is the OS release and the device model joined by ';'.
		assertEquals(Build.VERSION.RELEASE + ";" + Build.MODEL, sent.get(0).useragent);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Two seconds after a success the screen has closed back to settings, whereas
		// feedbackFailure finds the feedback screen still open 2.5 seconds after a failure.
		host.run(2000);
		assertTrue(host.current() instanceof SettingActivity);
	}

	@Test
	public void feedbackFailure()
	{
		// With the server stopped the submit cannot succeed and the alert tip is shown.
		host.server.stop();
		feedback("hello");
		until(() -> tipPic() == R.drawable.tipdialog_alert);
		assertEquals(R.drawable.tipdialog_alert, tipPic());
		host.run(2500);
		assertTrue(host.current() instanceof FeedbackActivity);
	}

	@Test
	public void update() throws Exception
	{
		host.server.setUpdateVersion("2.0");
		sign("a1b2", "c3d4"); // the served package is not signed with the app's key
		host.start(SettingActivity.class, new Intent());
		// With nothing redirected the package is served and reaches 100%, but the signature check
		// refuses it, so the last tip is FAILED and no package file remains.
		List<String> tips = download(() -> {});
		until(() -> tips.contains(FAILED));
		assertTrue(tips.toString(), tips.contains("下载中,已完成:100%"));
		assertEquals(FAILED, tips.get(tips.size() - 1));
		assertFalse(apk().exists());
		// cancelled while the package is on its way (a socket that never answers holds it):
		// the dialog closes and nothing of that download shows, even when its connection breaks
		try (ServerSocket stall = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			// The loopback socket with backlog 1 accepts a connection but never answers; pointing
			// http.proxyPort at it just before confirming sends the package request there.
			List<String> cancelled = download(() -> System.setProperty("http.proxyPort", String.valueOf(stall.getLocalPort())));
			Dialog d = ShadowDialog.getLatestDialog();
			d.findViewById(R.id.btn_neg).performClick();
			assertFalse(d.isShowing());
			host.run(500);
			// Closing the socket breaks the pending connection, and the following second gives any
			// error from it time to reach the dialog's text.
			stall.close();
			host.run(1000);
			assertFalse(cancelled.toString(), cancelled.contains(FAILED));
		}
		// Neither download in this test produced an installer intent.
		assertTrue(host.outside.isEmpty());
	}

	@Test
	public void updateRules() throws Exception
	{
		host.start(SettingActivity.class, new Intent());
		// With the app at 1.0, only an offered version above it counts as new: 1.1 is new, while
		// 1.0 and 0.9 are not.
		assertEquals(UpdateUtil.HASNEWVERSION, compare("1.1"));
		assertEquals(UpdateUtil.HASNONEWVERSION, compare("1.0"));
		assertEquals(UpdateUtil.HASNONEWVERSION, compare("0.9"));
		// a three-part version name compares by its leading number
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.3";
		assertEquals(UpdateUtil.HASNEWVERSION, compare("1.1"));
		assertEquals(UpdateUtil.HASNONEWVERSION, compare("1.0"));
		// only a package with the app's own signature goes to the installer
		host.server.setUpdateVersion("2.0");
		// The same key on both sides, so this time the downloaded package is accepted.
		sign("a1b2", "a1b2");
		download(() -> {});
		until(() -> !host.outside.isEmpty());
		Intent install = host.outside.get(0);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer intent's data path is the cached package file that apk() names.
		assertEquals(apk().getPath(), install.getData().getPath());
		assertTrue(apk().exists());
	}

	/**
	 * Clicks a view in the current activity and steps the host once so work posted by the click
	 * gets to run.
	 */
	private void click(int id)
	{
		host.current().findViewById(id).performClick();
		host.step();
	}

	/**
	 * Steps the host up to 100 times, stopping as soon as done holds; it never fails on its own,
	 * so each call is followed by an assertion that reports a timeout.
	 */
	private void until(BooleanSupplier done)
	{
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
		{
			host.step();
		}
	}

	private static String text(Dialog dialog, int id)
	{
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/**
	 * Starts a fresh SettingActivity and clicks the given entry in it.
	 */
	private void open(int link)
	{
		host.start(SettingActivity.class, new Intent());
		click(link);
	}

	/** Opens feedback from settings (once) and submits the content. */
	private Activity feedback(String content)
	{
		// Opening only when feedback is not already current lets a second call keep fields typed
		// between the calls.
		if (!(host.current() instanceof FeedbackActivity))
		{
			open(R.id.setting_feedback);
		}
		((EditText) host.current().findViewById(R.id.feedback_content)).setText(content);
		// title_edit serves as the submit button of the feedback screen.
		click(R.id.title_edit);
		return host.current();
	}

	/**
	 * Returns the drawable resource the newest dialog's tip picture was created from, or 0 when no
	 * dialog has been shown yet.
	 */
	private int tipPic()
	{
		Dialog tip = ShadowDialog.getLatestDialog();
		return tip == null ? 0 : shadowOf(((ImageView) tip.findViewById(R.id.tipdialog_pic)).getDrawable()).getCreatedFromResId();
	}

	private File apk()
	{
		// The path the tests expect the update package at, in the app's cache directory.
		return new File(app.getCacheDir(), "mm-update.apk");
	}

	/** Gives the app and the downloaded package signatures (Robolectric reads neither from the files). */
	private void sign(String appKey, String apkKey)
	{
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { new Signature(appKey) };
		PackageInfo archive = new PackageInfo();
		archive.packageName = app.getPackageName();
		archive.signatures = new Signature[] { new Signature(apkKey) };
		// Registering the archive info under apk()'s path makes a check on the downloaded file see
		// apkKey.
		pm.setPackageArchiveInfo(apk().getPath(), archive);
	}

	/** Checks for an update, shows the dialog's text, confirms; returns the texts the download dialog then shows. */
	private List<String> download(Runnable beforeConfirm)
	{
		// Keeping the dialog shown before the click lets the wait below tell a newly opened
		// AlertDialog from an older one.
		Dialog shown = ShadowDialog.getLatestDialog();
		click(R.id.setting_checkappupdate);
		until(() -> ShadowDialog.getLatestDialog() != shown && ShadowDialog.getLatestDialog() instanceof AlertDialog);
		// The offer dialog shows the release notes the server sends.
		assertEquals("Faster album loading.\nNew download list.", text(ShadowDialog.getLatestDialog(), R.id.txt_msg));
		// beforeConfirm runs after the offer arrives and before the download starts, the one point
		// where a test can redirect that download.
		beforeConfirm.run();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
		// The watcher is attached only after confirming, so the list holds this download's
		// progress and result texts in order, and it keeps filling as the host is stepped.
		final List<String> tips = new ArrayList<String>();
		((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_msg)).addTextChangedListener(new TextWatcher()
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				tips.add(s.toString());
			}

			public void afterTextChanged(Editable s)
			{
			}
		});
		return tips;
	}

	/** What UpdateUtil's quiet check reports when the server offers the version. */
	private int compare(String version)
	{
		// Offers the given version and runs a check without dialogs; the handler records each
		// message's what, and the first one recorded is returned.
		host.server.setUpdateVersion(version);
		final List<Integer> got = new ArrayList<Integer>();
		new UpdateUtil(host.current(), new HttpUtils(), false).checkUpate(new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				got.add(msg.what);
			}
		});
		until(() -> !got.isEmpty());
		return got.get(0);
	}
}
