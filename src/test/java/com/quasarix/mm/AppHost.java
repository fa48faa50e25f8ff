package com.quasarix.mm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quasarix.mm.stub.ApiServer;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Plays the Android host's part under Robolectric: starts the activities the app asks for, closes
 * those that finish (handing their results back), and lets the main looper and the app's own
 * timers run while the stub API server answers its requests through the proxy settings.
 */
public class AppHost
{
	public final ApiServer server;
	/** Intents the app sent to other apps (no component), in order. */
	public final List<Intent> outside = new ArrayList<Intent>();
	private final List<ActivityController<? extends Activity>> mStack = new ArrayList<ActivityController<? extends Activity>>();

	public AppHost() throws java.io.IOException
	{
		// Port 0 lets the system pick a free port, so tests never collide on a fixed one.
		server = new ApiServer().start(0);
		server.useAsProxy();
	}

	public void close()
	{
		// The proxy settings are dropped with the server, so no later test sends requests to a
		// port nobody listens on.
		ApiServer.clearProxy();
		server.stop();
		for (int i = mStack.size() - 1; i >= 0; i--)
		{
			// Only the top screen is still resumed. The ones below were paused and stopped when
			// start() covered them, so they are only destroyed.
			if (i == mStack.size() - 1)
			{
				mStack.get(i).pause().stop();
			}
			mStack.get(i).destroy();
		}
		mStack.clear();
		resetImageLoaders();
	}

	/**
	 * The image loaders outlive a test: once the screens are gone their caches are emptied, so the
	 * next test fetches its images again.
	 */
	private static void resetImageLoaders()
	{
		final Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		glide.clearMemory();
		// Glide's disk cache may not be cleared on the main thread, so a worker thread clears it.
		// The join keeps the next test from starting before the cache is empty.
		Thread clear = new Thread(glide::clearDiskCache);
		clear.start();
		try
		{
			clear.join();
		} catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		// Only a loader the app has set up is destroyed.
		if (ImageLoader.getInstance().isInited())
		{
			ImageLoader.getInstance().destroy();
		}
	}

	/** Makes Wi-Fi the active network (Robolectric's default one is mobile). */
	public static void useWifi()
	{
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Points the http proxy at a closed port, so every request fails. */
	public static void proxyToNowhere() throws java.io.IOException
	{
		// The socket only reserves a free port number. It closes when the block ends, so nothing
		// listens there and connections are refused.
		try (ServerSocket socket = new ServerSocket(0))
		{
			System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
		}
	}

	/** Starts an activity the way the launcher or another screen does, and makes it the top one. */
	public <T extends Activity> T start(Class<T> cls, Intent intent)
	{
		// Whatever screen is on top gets paused and stopped, as on Android when a new screen
		// covers it.
		if (!mStack.isEmpty())
		{
			mStack.get(mStack.size() - 1).pause().stop();
		}
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		mStack.add(controller);
		return controller.get();
	}

	public Activity current()
	{
		return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
	}

	/** Lets the app run for the given time of its clock, following the screens it opens and closes. */
	public void run(long millis)
	{
		// Runs whole 100 ms turns and rounds up: run(250) runs 3 turns, 300 ms of the app's clock,
		// and run(0) runs none.
		for (long t = 0; t < millis; t += 100)
		{
			step();
		}
	}

	/** One turn: the network gets a moment, the main looper runs 100 ms of the app's clock. */
	public void step()
	{
		try
		{
			// These 15 ms are real time for the server and the app's network threads. The looper's
			// clock does not move during the sleep.
			Thread.sleep(15);
		} catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		follow();
	}

	private void follow()
	{
		Intent next;
		// Intents with no component go to other apps and are only recorded. The rest name an
		// activity class that must be on the classpath.
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
		{
			if (next.getComponent() == null)
			{
				outside.add(next);
				continue;
			}
			try
			{
				start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
			} catch (ClassNotFoundException e)
			{
				throw new IllegalStateException(e);
			}
		}
		// This is a loop because the screen that comes back may itself be finishing, so finished
		// screens are popped until the top one is not.
		while (!mStack.isEmpty() && current().isFinishing())
		{
			Activity done = mStack.remove(mStack.size() - 1).pause().stop().destroy().get();
			if (!mStack.isEmpty())
			{
				// restart() brings the screen below back to started but not resumed, so the result
				// arrives before resume(), as the comment below says.
				ActivityController<? extends Activity> below = mStack.get(mStack.size() - 1).restart();
				// A result the finished screen set reaches the one below before it resumes, as on Android.
				if (shadowOf(done).getResultCode() != Activity.RESULT_CANCELED)
				{
					shadowOf(below.get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
				}
				below.resume();
			}
		}
	}

	/** The texts a person sees on the top screen. */
	public List<String> texts()
	{
		return current() == null ? new ArrayList<String>() : texts(current().getWindow().getDecorView());
	}

	/** The texts a person sees in the given view. */
	public static List<String> texts(View view)
	{
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts)
	{
		// isShown() is false when this view or any ancestor is not visible, so a hidden subtree is
		// skipped whole. Empty texts are skipped too.
		if (!view.isShown())
		{
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
