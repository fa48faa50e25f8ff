package com.quasarix.mm;

import android.content.Intent;

import com.quasarix.mm.view.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (not part of the test run): launches LaunchActivity as the launcher does and prints
 * each screen the app reaches, until it rests on one.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		AppHost host = new AppHost();
		try
		{
			host.start(LaunchActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
			String shown = "";
			// quiet counts the turns since the screen last changed and goes back to 0 on each
			// change. The run ends after 100 unchanged turns, 10 s of the app's clock.
			for (int quiet = 0; quiet < 100; quiet++)
			{
				// The screen is its class name plus its visible texts, so a change of text alone
				// counts as a new screen.
				String screen = host.current().getClass().getSimpleName() + " " + host.texts();
				if (!screen.equals(shown))
				{
					System.out.println(screen);
					shown = screen;
					quiet = 0;
				}
				host.step();
			}
		} finally
		{
			host.close();
		}
	}
}
