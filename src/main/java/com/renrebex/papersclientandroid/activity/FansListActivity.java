/*
 * Shows a paged, pull-to-refresh list of users loaded by User.getFansList, with each row's avatar,
 * nickname and follower count, and the current user's own followerCount in the header. Pulling
 * down requests page 0 and pulling up requests the page after mCurrentPage. Succeed handles the
 * "fans_list" reply: it replaces the list on page 0, appends on later pages, and then notifies the
 * adapter.
 */
package com.renrebex.papersclientandroid.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renrebex.papersclientandroid.R;
import com.renrebex.papersclientandroid.adapter.CommonAdapter;
import com.renrebex.papersclientandroid.adapter.ViewHolder;
import com.renrebex.papersclientandroid.modle.User;
import com.renrebex.papersclientandroid.pullableview.PullToRefreshLayout;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

public class FansListActivity extends BaseActivity {
    private BaseAdapter mBaseAdapter;

    /**
     * Backing list shared with the adapter; it is only cleared and appended to, so the adapter
     * keeps the same instance.
     */
    private List<User> mUserList;
    /**
     * Page number of the latest reply: after page 1 arrives, load-more asks for page 2.
     */
    private int mCurrentPage = 0;

    @ViewInject(R.id.refresh_view)
    private PullToRefreshLayout mPullList;
    @ViewInject(R.id.content_view)
    private ListView mLvFans;

    @ViewInject(R.id.tv_num)
    private TextView mFansNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fans_list);
        super.initBaseView();
        ViewUtils.inject(this);
        super.setPullList(mPullList);
        initAdapter();
        initListView();
        // The waiting dialog is shown only for this first load; later pull requests show none, and
        // Succeed closes it either way.
        waittingDialog();
        User.getFansList(this, 0);
        mTvTitle.setText(getResources().getString(R.string.my_fame));
        // The header count is read from the current user once, at creation, and not from the list
        // reply, so a refresh does not change it.
        mFansNum.setText(String.valueOf(getCurrentUser().getInt("followerCount")));
    }

    private void initAdapter() {
        mUserList = new ArrayList<>();
        mBaseAdapter = new CommonAdapter<User>(this, mUserList, R.layout.fans_item) {
            @Override
            public void convert(ViewHolder helper, User item) {
                ImageView imgHead = helper.getView(R.id.img_head);
                // A null profile URL falls back to the default avatar, which is set as the view's
                // background.
                if (item.getProfileUrl() != null) {
                    helper.setImageByUrl(R.id.img_head, item.getProfileUrl());
                } else {
                    imgHead.setBackgroundResource(R.drawable.icon_avator);
                }

                helper.setText(R.id.tv_name, item.getNickname());
                helper.setText(R.id.tv_fans_num, "Ta的人气" + item.getFollowerCount() + "人");

            }
        };

        mLvFans.setAdapter(mBaseAdapter);
    }

    private void initListView() {
        mPullList.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                User.getFansList(FansListActivity.this, 0);
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                User.getFansList(FansListActivity.this, mCurrentPage + 1);
            }
        });

        mLvFans.setBackgroundColor(getResources().getColor(R.color.background_color));
        mLvFans.setDivider(new ColorDrawable(getResources().getColor(R.color.hui)));
        mLvFans.setDividerHeight(2);
    }

    @Override
    public void Succeed(String className, Bundle object) {
        stopCusDialog();
        mPullList.refreshHeadOrFinish();

        if (className.equals("fans_list")) {
            int page = object.getInt("currentPage");
            List<User> fansList = (List<User>) object.getSerializable("fansList");
            mCurrentPage = page;
            // Page 0 replaces the rows and later pages append: a page 0 reply of 10 users followed
            // by a page 1 reply of 10 leaves 20 rows.
            if (page == 0) {
                mUserList.clear();
            }
            if (fansList != null) {
                mUserList.addAll(fansList);
            }
            mBaseAdapter.notifyDataSetChanged();
        }
    }
}
