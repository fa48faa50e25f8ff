/*
 * Sends LoaderModel requests of several shapes to the host's server and records every message its
 * main-looper Handler receives as a string, then checks the sequence for each request type. The
 * type passed to LoadData comes back in arg1, so of(type) picks one request's messages out of the
 * shared list. Loud requests each post 100 and then a code that depends on the answer, while the
 * quiet ones (true as the third argument) post only the caller's code for a non-empty list. The
 * last part removes the active network and checks that no request reaches the server.
 */
package com.quasarix.mm.model;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lidroid.xutils.HttpUtils;
import com.quasarix.mm.AppHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** LoaderModel's messages to its Handler, with the stub server answering. */
@RunWith(RobolectricTestRunner.class)
public class LoaderModelTest
{
	/**
	 * Every request goes to this endpoint, and the action parameter selects what the server
	 * answers.
	 */
	private static final String API = "http://api.example/action/iso_action.php?action=";
	private final AppHost mHost = new AppHost();
	private final Context mContext = RuntimeEnvironment.getApplication();
	/** "type:what" or "type:what payload" (a list payload as its size), as they arrive. */
	private final List<String> mMessages = new ArrayList<String>();
	private final LoaderModel mModel = new LoaderModel(mContext, new HttpUtils(), new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			// A list payload is reduced to its size so the expected strings stay short; ten albums
			// for request 3 become "3:101 10".
			Object o = msg.obj instanceof List ? ((List<?>) msg.obj).size() : msg.obj;
			mMessages.add(msg.arg1 + ":" + msg.what + (o == null ? "" : " " + o));
		}
	});

	public LoaderModelTest() throws Exception
	{
	}

	@After
	public void tearDown()
	{
		mHost.close();
	}

	@Test
	public void reportsEachOutcome()
	{
		mModel.LoadData(1, API + "nothing");
		mModel.LoadData(2, API + "list&id=9", null, Album.class);
		mModel.LoadData(3, API + "list&id=1&pageNo=20&page=2", null, Album.class);
		mModel.LoadData(4, API + "list&id=1&pageNo=20&page=0", null, Album.class);
		mModel.LoadData(5, API + "setting", "{\"status\":1,\"data\":");
		// quiet: a non-empty list under the caller's own success code, nothing else
		mModel.LoadData(6, API + "focus&id=1", true, 201, null, Album.class);
		mModel.LoadData(7, API + "list&id=9", true, 0, null, Album.class);
		mModel.LoadData(8, API + "nothing", true, null);
		mModel.LoadData(9, API + "setting", true, "{oops");
		// Twelve is the total the loud requests 1 to 5 and quiet request 6 should produce
		// (2+2+3+2+2+1); the loop stops there or after 200 steps.
		for (int i = 0; i < 200 && mMessages.size() < 12; i++)
		{
			mHost.step();
		}
		// time for any stray message from the quiet requests 7 to 9
		mHost.run(1000);
		assertEquals(asList("1:100", "1:103 unknown action: nothing"), of(1));
		assertEquals(asList("2:100", "2:107"), of(2));
		// Page 2 of list 1 gives 10 albums followed by 106, while page 0 gives a full 20 with
		// nothing after it.
		assertEquals(asList("3:100", "3:101 10", "3:106"), of(3));
		assertEquals(asList("4:100", "4:101 20"), of(4));
		assertEquals(asList("5:100", "5:104"), of(5));
		assertEquals(asList("6:201 3"), of(6));
		assertEquals(12, mMessages.size());

		// no network: a loud request reports it at once, a quiet one stays silent; neither is sent
		mMessages.clear();
		// The hit count taken before going offline lets the last assertion show that neither
		// offline request reached the server.
		int sent = mHost.server.hits("setting");
		shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertNull(mModel.LoadData(1, API + "setting"));
		mModel.LoadData(2, API + "setting", true, null);
		mHost.run(300);
		assertEquals(asList("1:105"), mMessages);
		assertEquals(sent, mHost.server.hits("setting"));
	}

	/**
	 * Keeps the messages whose arg1 prefix matches; the ':' after the type keeps type 1 from also
	 * matching types 10 and above.
	 */
	private List<String> of(int type)
	{
		List<String> list = new ArrayList<String>();
		for (String m : mMessages)
		{
			if (m.startsWith(type + ":"))
			{
				list.add(m);
			}
		}
		return list;
	}
}
