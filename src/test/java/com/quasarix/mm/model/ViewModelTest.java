/*
 * Inflates the list layout into a plain activity and runs ViewModel's four state calls twice.
 * Before data, each call shows only its own full-page state view, with page_loading shown and page
 * content hidden. showPageContent in between swaps those two. After setHasData(true), each call
 * leaves the content shown and opens a tip dialog with the matching string instead.
 */
package com.quasarix.mm.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.quasarix.mm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** ViewModel's page states: full-page views before data, tips over the kept content after. */
@RunWith(RobolectricTestRunner.class)
public class ViewModelTest
{
	/**
	 * The state views in the same order as the show calls and tip strings in the test, so index i
	 * links all three.
	 */
	private static final int[] STATES = { R.id.view_Loading, R.id.view_failure, R.id.view_empty, R.id.view_wifi };
	private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();
	private final View mRoot = LayoutInflater.from(mActivity).inflate(R.layout.fragmen_list, null);
	private final ViewModel mModel = new ViewModel(mActivity, mRoot);

	@Test
	public void statesBeforeAndAfterData()
	{
		// isShown is true only for views attached to a window, so the root becomes the activity's
		// content before any check.
		mActivity.setContentView(mRoot);
		Runnable[] shows = { mModel::showLoading, mModel::showFailure, mModel::showEmpty, mModel::showWifi };
		int[] tips = { R.string.tip_loading, R.string.tip_load_data_failure, R.string.tip_load_data_no, R.string.tip_load_wifi_failure };
		for (int i = 0; i < shows.length; i++)
		{
			shows[i].run();
			assertPage(false);
			for (int state : STATES)
			{
				assertEquals(state == STATES[i], mRoot.findViewById(state).isShown());
			}
		}
		mModel.showPageContent();
		assertPage(true);

		mModel.setHasData(true);
		for (int i = 0; i < shows.length; i++)
		{
			shows[i].run();
			assertPage(true);
			Dialog tip = ShadowDialog.getLatestDialog();
			assertTrue(tip.isShowing());
			assertEquals(mActivity.getString(tips[i]), ((TextView) tip.findViewById(R.id.tipdialog_txt)).getText().toString());
		}
	}

	/**
	 * page_content and page_loading are expected to be shown opposite each other in every state
	 * checked.
	 */
	private void assertPage(boolean content)
	{
		assertEquals(content, mRoot.findViewById(R.id.page_content).isShown());
		assertEquals(!content, mRoot.findViewById(R.id.page_loading).isShown());
	}
}
