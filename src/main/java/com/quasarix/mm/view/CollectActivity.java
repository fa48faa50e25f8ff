/*
 * Lists the photos stored with isCollected set, reusing the downloads layout and
 * ListDownloadAdapter with edit mode never turned on. CollectViewModel.iniPage reads the rows from
 * the db, refills the shared list and switches between the empty view and the content. It runs
 * once through the handler after onCreate, on each pull-to-refresh, and when CollectPageActivity
 * returns result code 13 with its change flag set. A row tap starts CollectPageActivity for a
 * result.
 */
package com.quasarix.mm.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.quasarix.mm.BaseActivity;
import com.quasarix.mm.R;
import com.quasarix.mm.adapter.ListDownloadAdapter;
import com.quasarix.mm.model.Photo;
import com.quasarix.mm.model.ViewModel;
import com.quasarix.mm.utils.Helper;
import com.quasarix.mm.widget.XListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the collected photos, sorted by date, in the downloads' layout and rows without edit mode.
 * A tap opens the photo in CollectPageActivity.
 */
public class CollectActivity extends BaseActivity implements XListView.IXListViewListener {

	@ViewInject(R.id.title_title) private TextView mTitleTxt;
	@ViewInject(R.id.title_edit) private View mTitleEdit;
	@ViewInject(R.id.listView) private XListView mListView;

	private List<Photo> mLists = new ArrayList<Photo>();
	private ListDownloadAdapter mAdapter;
	private CollectViewModel mViewModel;

	private static final int ON_CREATE_VIEW = 9;
	/**
	 * Serves both as the request code for CollectPageActivity and as the result code that
	 * onActivityResult checks.
	 */
	public static final int REQUEST_ISDATACHANGE = 13;

	/**
	 * Created on the main thread, so its messages run there after the current callback returns.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == ON_CREATE_VIEW){
				// Loading from a message lets onCreate finish before the db is read and the views
				// switch.
				mViewModel.iniPage();
			}
		}
	};

	@OnClick(R.id.title_close) public void onCloseClick(View v){
		this.finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// As in DownloadActivity, the result code 13 carries whether a collect flag changed.
		if(resultCode == REQUEST_ISDATACHANGE && data.getExtras().getBoolean(CollectPageActivity.ISDATACHANGE)){
			Helper.log("collect changed inipage");
			mViewModel.iniPage();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);
		ViewUtils.inject(this);

		mTitleTxt.setText(R.string.page_collect_title);
		// INVISIBLE hides the edit button but keeps its space in the title bar, since this screen
		// has no edit mode.
		mTitleEdit.setVisibility(View.INVISIBLE);
		// The download rows are reused; only the row tap is replaced to open the collect pager.
		mAdapter = new ListDownloadAdapter(this, mLists){
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				// This replaces the listener that super.getView set on the row, on every bind; the
				// position is captured for this bind and the list is read when the row is tapped.
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(CollectActivity.this, CollectPageActivity.class);
						i.putExtra("photo", mLists.get(position));
						startActivityForResult(i, REQUEST_ISDATACHANGE);
					}
				});
				return v;
			}
		};
		// The collection is read whole, so the load-more footer stays hidden and onLoadMore does
		// nothing.
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(this);
		mListView.setAdapter(mAdapter);

		// The view model is given the root of the inflated layout, which is the first child of the
		// content frame.
		mViewModel = new CollectViewModel(this, ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0));
		mHandler.sendEmptyMessage(ON_CREATE_VIEW);
	}

	@Override
	public void onRefresh() {
		// The reload runs synchronously, so the header can be reset right after it.
		mViewModel.iniPage();
		mListView.stopRefresh();
	}

	@Override
	public void onLoadMore() {
	}

	class CollectViewModel extends ViewModel{

		public CollectViewModel(Context context, View rootView) {
			super(context, rootView);
			((TextView) mViewEmpty.findViewById(R.id.viewloading_empty_txt)).setText(R.string.page_collect_empty);
		}

		/**
		 * Reads the collected rows as CollectPageActivity does, so both show the same order.
		 */
		@Override
		public void iniPage() {
			// Starting from an empty list means a db failure shows the empty view rather than
			// stale rows.
			List<Photo> lists = new ArrayList<Photo>();
			try {
				// Creating the table first keeps the query from failing on a database where no
				// photo was ever stored.
				db.createTableIfNotExist(Photo.class);
				lists = db.findAll(Selector.from(Photo.class).where("isCollected", "=", true).orderBy("date"));
			} catch (DbException e) {
				e.printStackTrace();
			}
			// The adapter holds this same list object, so it is refilled in place rather than
			// replaced.
			mLists.clear();
			mLists.addAll(lists);
			mAdapter.notifyDataSetChanged();
			if(mLists.size() == 0){
				showEmpty();
			}else{
				showPageContent();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("CollectActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("CollectActivity");
		MobclickAgent.onPause(this);
	}

}
