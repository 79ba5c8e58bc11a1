/*
 * Shows a fixed list of ten users built from local arrays. initAdapter pairs each avatar with the
 * nickname at the same index and binds them through a CommonAdapter row layout. Views are injected
 * before initAdapter because the list view must exist for setAdapter.
 */
package com.renrebex.papersclientandroid.activity;

import android.os.Bundle;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.renrebex.papersclientandroid.R;
import com.renrebex.papersclientandroid.adapter.CommonAdapter;
import com.renrebex.papersclientandroid.adapter.ViewHolder;
import com.renrebex.papersclientandroid.modle.User;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;

/**
 * 我的人气<br>
 * <br>
 * 类名称：MyFameActivity<br>
 */
public class MyFameActivity extends BaseActivity{

    /** 好友人气 */
    @ViewInject(R.id.lv_fame)
    private ListView mLvFame;
    private ArrayList<User> mUserList;
    private BaseAdapter mFameAdapter;
    
    /**
     * headImg and name are read with the same index and the loop length comes from headImg, so
     * name needs at least as many entries.
     */
    private int[] headImg = {R.drawable.avatar1,R.drawable.avatar2,R.drawable.avatar3,R.drawable.avatar4,R.drawable.avatar5
	    		    ,R.drawable.avatar6,R.drawable.avatar7,R.drawable.avatar8,R.drawable.avatar9,R.drawable.avatar10};
    private String[] name = {"逍遥客","风吹麦浪","晴天","一片云","滑板鞋"
	    		    ,"蓝色悠悠","天涯","青藏我独行","快乐天天","我的天"};
    private String[] fame = {"1","5","3","7","21","15","1","8","3","19"};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.fame_list);
	ViewUtils.inject(this);
	initAdapter();
	// The title view is set only after initBaseView, which runs after the adapter is in place.
	super.initBaseView();
	mTvTitle.setText(getResources().getString(R.string.my_fame));
    }
    
    /***
     * 初始化
     */
    private void initAdapter(){
	mUserList = new ArrayList<User>();
	for(int i=0; i<headImg.length; i++){
	    User user = new User();
	    user.setHeadImg(headImg[i]);
	    user.setNickname(name[i]);
	    mUserList.add(user);
	}
	mFameAdapter = new CommonAdapter<User>(MyFameActivity.this, mUserList, R.layout.fame_item) {
	    @Override
	    public void convert(ViewHolder helper, User item) {
		helper.setText(R.id.tv_name, item.getNickname());
		ImageView img = helper.getView(R.id.img_head);
		img.setBackgroundResource(item.getHeadImg());
	    }

	};
	mLvFame.setAdapter(mFameAdapter);
    }
}
