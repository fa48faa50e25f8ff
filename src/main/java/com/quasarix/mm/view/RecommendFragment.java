/*
 * Shows a grid of albums recommended for the album passed to newInstance. onCreateView starts a
 * LoaderModel request built from that album's list id. LoaderModel reports back through mHandler,
 * which on success puts the returned album list into a ListAdapter on the grid. Clicks on
 * base_item views go to the host activity through Callbacks, and onDestroy cancels the request if
 * one is held.
 */
package com.quasarix.mm.view;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.quasarix.mm.BaseFragment;
import com.quasarix.mm.R;
import com.quasarix.mm.adapter.ListAdapter;
import com.quasarix.mm.model.Album;
import com.quasarix.mm.model.LoaderModel;
import com.quasarix.mm.utils.Helper;

import java.util.List;

/**   
 * @Description: 推荐列表
 */
public class RecommendFragment extends BaseFragment{
	private Album mAlbum;
	
	/**
	 * Kept so onDestroy can cancel a request that is still running.
	 */
	private HttpHandler mHttpHandler;
	
	private Callbacks mCallbacks;
	
	@ViewInject(R.id.listView)
	private GridView mGridView;
	
	@OnClick(R.id.base_item)
    public void onItemClick(View v) {
		mCallbacks.onRecommendClick(v);
    }
	
	/**
	 * 回调
	 */
	public interface Callbacks {
		void onRecommendClick(View v);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host activity does not implement Callbacks.
		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}

	public static RecommendFragment newInstance(Album album) {
		Bundle args = new Bundle();
		args.putSerializable("albumObject", album);
		RecommendFragment fragment = new RecommendFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires the fragment to be made by newInstance, which stores the album under
		// "albumObject".
		mAlbum = (Album) getArguments().getSerializable("albumObject");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle saveInstanceState) {
		Helper.log("CateFragment onCreateView");
		View v = inflater.inflate(R.layout.fragment_recommend, parent, false);
		ViewUtils.inject(this,v);
		// LoaderModel gets the shared http client and this fragment's mHandler, so results arrive
		// as messages there.
		LoaderModel loaderModel = new LoaderModel(getActivity(), http, mHandler);
		// The request url carries mAlbum's list id, and Album.class is passed as the item type of
		// the result.
		mHttpHandler = loaderModel.LoadData("http://api.example:832/action/iso_action.php?action=recommend&id="+mAlbum.getListId(), LoaderModel.LOAD_DATA_NONE,Album.class);
		return v;
	}
	
	Handler mHandler = new Handler(){
    	@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				// LOAD_DATA_SUCCESS is delivered by LoaderModel. Messages with any other code
				// are ignored.
				case LoaderModel.LOAD_DATA_SUCCESS:	//加载成功
					try {
						// msg.obj must be a List<Album>; any other value is caught below, and the
						// grid stays as it was.
						List<Album> mLists = (List<Album>) msg.obj;
						// Each success message sets a new adapter in place of the previous one.
						ListAdapter mAdapter = new ListAdapter(getActivity(), mLists,true);
						mGridView.setAdapter(mAdapter);
						mAdapter.notifyDataSetChanged();
					} catch (Exception e) {}
					Helper.log("LOAD_DATA_SUCCESS");
					break;
			}
		}
    };

	/**
	 * 取消未完成的网络请求
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mHttpHandler != null) {
			try {
				// Exceptions from cancel are ignored because the fragment is being destroyed.
				mHttpHandler.cancel();
			} catch (Exception e) {}
		}
	}
	
}
