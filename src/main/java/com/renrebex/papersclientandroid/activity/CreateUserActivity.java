/*
 * Collects a nickname and password and registers a user in two chained server steps. User.addUser
 * reports "create_user", which starts RegisterUserOperation. That operation's success, keyed by
 * its class's toString(), reads the awarded "bonus" and posts it on the default EventBus with the
 * Register operation name. It also stores the username as the first login username and closes the
 * screen. The waiting dialog opened in createUser stays up through both steps and is closed only
 * after the second.
 */
package com.renrebex.papersclientandroid.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.renrebex.papersclientandroid.R;
import com.renrebex.papersclientandroid.enums.OperationType;
import com.renrebex.papersclientandroid.modle.User;
import com.renrebex.papersclientandroid.operation.RegisterUserOperation;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import de.greenrobot.event.EventBus;

/**
 * 注册
 */
public class CreateUserActivity extends BaseActivity
{
    @ViewInject(R.id.et_name)
    private EditText mEtNickName;

    @ViewInject(R.id.et_password)
    private EditText mEtPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        super.initBaseView();
        ViewUtils.inject(this);
        mTvTitle.setText(getResources().getString(R.string.user_info));

        String username = getIntent().getStringExtra("username");
        // The nickname defaults to the last four characters of the username, so "13912345678"
        // gives "5678". The extra must be present and at least four characters long, or substring
        // throws.
        mEtNickName.setText(username.substring(username.length() - 4));
    }

    @OnClick(R.id.tv_register)
    public void createUser(View v)
    {
        if (TextUtils.isEmpty(mEtNickName.getText()))
        {
            showShortToast(R.string.hint_msg11);
        }
        else if (TextUtils.isEmpty(mEtPassword.getText()))
        {
            showShortToast(R.string.hint_msg12);
        }
        else
        {
            waittingDialog();
            // 注册用户
            User user = new User();
            User parent = new User();
            parent.setObjectId(getIntent().getStringExtra("parentObject"));
            user.setParentUser(parent);
            // The same "username" extra serves as both username and mobile number. The parent user
            // is referred to only by the objectId from "parentObject".
            user.setUsername(getIntent().getStringExtra("username"));
            user.setMobilePhoneNumber(getIntent().getStringExtra("username"));
            user.setNickname(mEtNickName.getText().toString());
            user.setPassword(mEtPassword.getText().toString());
            user.addUser(this);
        }
    }

    @Override
    public void Succeed(String key, Bundle bundle)
    {
        if (key.equals("create_user"))
        {
            RegisterUserOperation registerUser = new RegisterUserOperation();
            registerUser.startPostRequest(this);
        }
        else if (key.equals(RegisterUserOperation.class.toString()))
        {
            // getInt returns 0 if the bundle has no "bonus" entry, so a missing bonus is posted as
            // 0.
            int bonus = bundle.getInt("bonus");
            Bundle showDialogBundle = new Bundle();
            showDialogBundle.putString("name",
                    OperationType.Register.getValue());
            showDialogBundle.putInt("bonus", bonus);
            stopCusDialog();
            showShortToast(R.string.hint_msg14);
            // The bundle is posted before finish(), so subscribers get the name and bonus while
            // this screen is still closing.
            EventBus.getDefault().post(showDialogBundle);
            User.setFirstLoginUsername(getIntent().getStringExtra("username"));
            finish();
        }
    }

}
