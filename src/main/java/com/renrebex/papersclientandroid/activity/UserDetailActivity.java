/*
 * Displays the logged-in user's nickname and mobile number, read once in onCreate().
 */
package com.renrebex.papersclientandroid.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.renrebex.papersclientandroid.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 个人详细资料
 * 
 */
public class UserDetailActivity extends BaseActivity {

    @ViewInject(R.id.tv_name)
    private TextView mTvName;// 名称
    @ViewInject(R.id.tv_phone)
    private TextView mTvPhone;// 手机号码



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_detail);
        super.initBaseView();
        ViewUtils.inject(this);
        mTvTitle.setText(getResources().getString(R.string.user_detail));
        // getCurrentUser() must be non-null here; UserHomeActivity opens this screen only after
        // its logged-in check in onClick().
        mTvName.setText(getCurrentUser().getString("nickname"));
        mTvPhone.setText(getCurrentUser().getMobilePhoneNumber());
    }
}
