/*
 * Logs a user in with a name and password, offers registration and password recovery, and handles
 * the login reply in Succeed. For accounts with roleId 0, the first login name is stored through
 * User, and a later login with a different phone number is logged out again behind a blocking
 * alert. A successful login updates the user's UUID, posts a Refresh event on the default EventBus
 * and closes this screen.
 */
package com.renrebex.papersclientandroid.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.avos.avoscloud.AVUser;
import com.renrebex.papersclientandroid.R;
import com.renrebex.papersclientandroid.enums.OperationType;
import com.renrebex.papersclientandroid.modle.User;
import com.renrebex.papersclientandroid.tools.ACache;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import de.greenrobot.event.EventBus;

public class LoginActivity extends BaseActivity {
    @ViewInject(R.id.et_name)
    private EditText mEtName;
    @ViewInject(R.id.et_password)
    private EditText mEtPassword;

    private ACache mAcache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        ViewUtils.inject(this);
        super.initBaseView();
        mTvTitle.setText(getResources().getString(R.string.login));
        mBtnRightOper.setText(getResources().getString(R.string.register));
    }

    @OnClick(R.id.btn_login)
    public void login(View v) {
        String name = mEtName.getText().toString();
        String password = mEtPassword.getText().toString();
        // The name is checked before the password, so only one hint shows per press.
        if (TextUtils.isEmpty(name)) {
            showShortToast(R.string.hint_msg1);
        } else if (TextUtils.isEmpty(password)) {
            showShortToast(R.string.hint_msg2);
        } else {
            User.login(this, name, password);
        }
    }

    @OnClick({R.id.tv_register, R.id.btn_right_operation})
    public void registerUser(View v) {
        Bundle bundle = new Bundle();
        // Forwards the phone extra this screen was launched with; it is null when the screen was
        // opened through the one-argument openActivity.
        bundle.putString("phone", getIntent().getStringExtra("phone"));
        super.openActivity(CheckDeviceCode.class, bundle);
        // Finishing here removes login from the back stack, so going back from registration does
        // not return to it.
        finish();
    }

    @OnClick(R.id.tv_find_pw)
    public void findPw(View v) {
        super.openActivity(FindPasswordActivity.class);
    }

    /**
     * Both static launchers show the same long toast before starting this screen; only the
     * two-argument form adds the phone extra that registerUser reads.
     */
    public static void openActivity(Activity activity) {
        Toast.makeText(activity, R.string.hint_msg25, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivity(intent);
    }

    public static void openActivity(Activity activity, String phone) {
        Toast.makeText(activity, R.string.hint_msg25, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("phone", phone);
        activity.startActivity(intent);
    }

    @Override
    public void Succeed(String className, Bundle object) {
        if (className.equals("user_login")) {
            // Success is judged by whether a current user exists; the reply bundle is not read.
            if (getCurrentUser() != null) {
                int roleId = getCurrentUser().getInt("roleId");

                // roleId 0 accounts are bound to the first username logged in here
                if (roleId == 0) {
                    String firstUserName = User.getFirstLoginUsername();
                    // A non-empty stored name that differs from the user's mobile phone number
                    // logs the user out and shows the alert; otherwise the name typed into the
                    // name field is stored.
                    if (!"".equals(firstUserName) && !firstUserName.equals(getCurrentUser().getMobilePhoneNumber())) {
                        AVUser.logOut();
                        showAlertView();
                        return;
                    } else {
                        User.setFirstLoginUsername(mEtName.getText().toString());
                    }
                }
                User.modifUUID(this);

                // Refresh is posted only after modifUUID is called and before the screen finishes.
                EventBus.getDefault().post(OperationType.Refresh.getValue());

                showShortToast(R.string.hint_msg24);
                finish();
            } else {
                showShortToast(R.string.hint_msg3);
            }
        }
    }

    private void showAlertView() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("警告");
        // The alert cannot be cancelled and its button only dismisses it, so the user stays on
        // this screen, logged out.
        builder.setCancelable(false);
        builder.setMessage("请使用您第一次登录时的账号进行登录");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.show();
    }
}
