/*
 * Lets the user reorder category tiles, stored as Cate rows in the local database, in a draggable
 * grid, and opens the collect, download and setting pages. onCreate loads the categories ordered
 * by position, wraps them in MoreCateAdapter and wires the grid listeners. A long press enters
 * edit mode; a drag that moves an item sets isCateChange and ends edit mode; leaving edit mode
 * writes each item's new index back to the database after a short delay. Both the close button and
 * Back return isCateChange to the caller under the ISCATECHANGE extra.
 */
package com.quasarix.mm.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.quasarix.mm.BaseActivity;
import com.quasarix.mm.R;
import com.quasarix.mm.adapter.MoreCateAdapter;
import com.quasarix.mm.model.Cate;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.askerov.dynamicgrid.DynamicGridView;

/**   
 * @Description: 更多页面
 */
public class MoreActivity extends BaseActivity {

	/**
	 * Extra key in the result intent; the boolean stored under it is true once any drag has moved
	 * an item.
	 */
	public static final String ISCATECHANGE = "isCateChange";
	
	private Context mContext;
	
	/**
	 * getList replaces this with the query result; it stays the empty list if the query throws.
	 */
	private List<Cate> mList=new ArrayList<Cate>();
	
	@ViewInject(R.id.more_cate)
	private DynamicGridView mGridView;
	
	@ViewInject(R.id.index_btn_more)
	private View mBtnClose;
	@ViewInject(R.id.index_btn_more_img)
	private ImageView mBtnCloseImg;
	private MoreCateAdapter mMoreCateAdapter;
	
	/**
	 * Only ever set to true; nothing resets it while the activity lives.
	 */
	private boolean isCateChange =false;
	
	@OnClick(R.id.index_btn_more)
	public void onCloseClick(View v){
		Intent i = new Intent();
		i.putExtra(ISCATECHANGE, isCateChange);
		// The result carries whether the order changed. The caller reads ISCATECHANGE to decide
		// whether to refresh its categories.
		setResult(IndexActivity.REQUEST_ISCATECHANGE,i);
		finish();
	}
	
    @OnClick(R.id.more_btnCollect)
    public void onCollectClick(View v) {
    	Intent i = new Intent(mContext,CollectActivity.class);
        mContext.startActivity(i);
    }
    
    @OnClick(R.id.more_btnDownload)
    public void onDownloadClick(View v) {
    	Intent i = new Intent(mContext,DownloadActivity.class);
        mContext.startActivity(i);
    }
    
    @OnClick(R.id.more_btnSetting)
    public void onSettingClick(View v) {
    	Intent i = new Intent(mContext,SettingActivity.class);
        mContext.startActivity(i);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);
		ViewUtils.inject(this);
		
		// Shows a different icon on the more button, which on this page closes it.
		mBtnCloseImg.setImageResource(R.drawable.ic_more_rotate);
		mContext=this;
		
		//从本地数据库读取栏目列表
		getList();
		
		// The adapter is built on mList, so getList must have filled it first.
		mMoreCateAdapter = new MoreCateAdapter(this, mList,4);
		mGridView.setAdapter(mMoreCateAdapter);
		
		mGridView.setOnEditModeChangeListener(new DynamicGridView.OnEditModeChangeListener() {
			@Override
			public void onEditModeChanged(boolean inEditMode) { // 退出编辑模式的时候将列表重新设置
				if (!inEditMode) {
					// A new Handler on the main thread runs the save 300 ms after edit mode ends.
					Handler handler = new Handler();
					Runnable update = new Runnable() {
						public void run() {
							try {
								// save position of items after changes
								for (int i = 0; i < mList.size(); i++) {
									// Items are read back through the adapter in display order, so
									// index i becomes each Cate's saved position; mList only
									// supplies the count.
									Cate cate = (Cate) mMoreCateAdapter.getItem(i);
									// Example: after the tile shown fourth is dragged to the
									// front, it is saved with position 0, and the next getList,
									// ordered by position, returns it first.
									cate.setPosition(i);
									// Every saved category has its current flag cleared.
									cate.setCurrent(false);
									saveCate(cate);// 保存到本地数据库
								}
							} catch (Exception e) {
							}
						}
					};
					handler.postDelayed(update, 300);
				}
			}
		});
		
		mGridView.setOnDragListener(new DynamicGridView.OnDragListener() {		//位置发生变化时标记栏目已修改并退出编辑模式
			@Override
			public void onDragStarted(int position) {}
			@Override
			public void onDragPositionsChanged(int oldPosition, int newPosition) {
				// A drag that ends where it began does not count as a change.
				if(oldPosition!=newPosition){
					isCateChange=true;
				}
				if (mGridView.isEditMode()) {
					// Ending edit mode here fires the edit-mode listener above, which saves the
					// new order.
					mGridView.stopEditMode();
				}
			}
		});
		
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) { // 长按的时候开启编辑模式
				mGridView.startEditMode(position);// 开启编辑模式
				// Returning true consumes the long press so no normal click follows.
				return true;
			}
		});
		
		// A normal tap on a tile does nothing.
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() { // 正常情况下的点击事件处理
		    @Override
		    // item点击事件
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    }
		});
	}
	
	/**
	 * 读取缓存数据
	 */
	private void getList() {
		try {
			// Creating the table first keeps findAll from failing when no Cate table exists yet.
			db.createTableIfNotExist(Cate.class);
			mList = db.findAll(Selector.from(Cate.class).orderBy("position"));// 按指定字段排序
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 保存列表数据
	 */
	private void saveCate(Cate cate) {
		try {
			db.createTableIfNotExist(Cate.class);
			db.saveOrUpdate(cate);// 保存或更新数据
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 按下手机返回键
	 */
	public void onBackPressed() {
		if (mGridView.isEditMode()) {
			// While editing, Back only leaves edit mode, which saves the order; a second press
			// closes the page.
			mGridView.stopEditMode();
		} else {
			Intent i = new Intent();
			i.putExtra(ISCATECHANGE, isCateChange);
			setResult(IndexActivity.REQUEST_ISCATECHANGE,i);
			finish();
			super.onBackPressed();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MoreActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MoreActivity");
		MobclickAgent.onPause(this);
	}
}
