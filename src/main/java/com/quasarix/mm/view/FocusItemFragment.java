/*
 * Shows one banner image that opens the album it stands for when tapped. newInstance puts the url,
 * id and list id into the fragment arguments, and onCreate rebuilds an Album from them. Because of
 * this, the fragment can be recreated from its arguments alone. The image is sized to the full
 * screen width at half that height, loaded with Glide, and sends the Album to PageActivity on
 * click.
 */
package com.quasarix.mm.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.quasarix.mm.BaseFragment;
import com.quasarix.mm.R;
import com.quasarix.mm.model.Album;
import com.quasarix.mm.utils.ViewUtil;

public class FocusItemFragment extends BaseFragment {

	private Album mAlbum;

	/**
	 * Values go in the arguments bundle rather than fields, so the system can restore them when it
	 * recreates the fragment.
	 */
	public static FocusItemFragment newInstance(int id, int listId, String url) {
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		bundle.putInt("id", id);
		bundle.putInt("listId", listId);
		FocusItemFragment itemFragment = new FocusItemFragment();
		itemFragment.setArguments(bundle);
		return itemFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getArguments().getString("url");
		int id = getArguments().getInt("id");
		int listId = getArguments().getInt("listId");
		mAlbum = new Album();
		mAlbum.setId(id);
		mAlbum.setListId(listId);
		mAlbum.setUrl(url);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle saveInstanceState) {
		View v = inflater.inflate(R.layout.fragment_focus_item, container ,false);
		ImageView focusItem = (ImageView) v.findViewById(R.id.focus_item);
		int w = ViewUtil.getScreenWidth(getActivity());
		// A 2:1 banner: a 1080-pixel-wide screen gives a height of 540.
		int h = w / 2;
		ViewGroup.LayoutParams layoutParams = focusItem.getLayoutParams();
		layoutParams.width = w;
		layoutParams.height = h;
		// Any exception from starting the load is swallowed and the image view is left blank.
		try{
			Glide.with(getActivity()).load(mAlbum.getUrl())
			.dontAnimate()
			.into(focusItem);
		}catch (Exception e) {}

		focusItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), PageActivity.class);
				// The whole Album travels as an intent extra under "albumObject".
				i.putExtra("albumObject", mAlbum);
				getActivity().startActivity(i);
			}
		});
		return v;
	}
}
