/*
 * Resets a password by SMS in two steps. sendCode checks the phone number and asks the server to
 * text a reset code. confirm then sends that code together with the new password. Both steps
 * reject a phone field whose length is not 11 before making any network call. The button helper
 * built in sendCode is started only when the code request succeeds.
 */
package com.renrebex.papersclientandroid.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.RequestMobileCodeCallback;
import com.avos.avoscloud.UpdatePasswordCallback;
import com.renrebex.papersclientandroid.R;
import com.renrebex.papersclientandroid.tools.TimeButtonHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class FindPasswordActivity extends BaseActivity {
    @ViewInject(R.id.et_phone)
    private EditText mEtPhone;
    @ViewInject(R.id.et_code)
    private EditText mEtCode;
    @ViewInject(R.id.et_new_pw)
    private EditText mEtPw;
    @ViewInject(R.id.btn_send_code)
    private Button mBtnSendCode;

    /**
     * Rebuilt on each valid press of the send button and started from the request callback.
     */
    TimeButtonHelper mButHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_password);
        super.initBaseView();
        ViewUtils.inject(this);
        mTvTitle.setText(getResources().getString(R.string.hint_msg20));
    }

    @OnClick(R.id.btn_send_code)
    public void sendCode(View v) {
        // The length is checked in characters only, so "12345" is rejected while any 11 characters
        // pass.
        if (TextUtils.isEmpty(mEtPhone.getText()) || mEtPhone.getText().length() != 11) {
            showShortToast(R.string.hint_msg15);
            return;
        } else {
            // The helper is built with the button's current label before the request, but it is
            // started only in the success branch below, so a failed request never starts it.
            mButHelper = new TimeButtonHelper(mBtnSendCode, mBtnSendCode.getText().toString(), 60, 1);
            mButHelper.setOnFinishListener(new TimeButtonHelper.OnFinishListener() {
                @Override
                public void finish() {

                }
            });
            AVUser.requestPasswordResetBySmsCodeInBackground(mEtPhone.getText().toString(), new RequestMobileCodeCallback() {
                @Override
                public void done(AVException e) {
                    if (null != e) {
                        showShortToast(R.string.hint_msg21);
                    } else {
                        mButHelper.start();
                        showShortToast(R.string.hint_msg22);
                    }
                }
            });


        }
    }

    @OnClick(R.id.btn_confirm)
    public void confirm(View v) {
        if (TextUtils.isEmpty(mEtPhone.getText()) || mEtPhone.getText().length() != 11) {
            showShortToast(R.string.hint_msg15);
            return;
        } else if (TextUtils.isEmpty(mEtCode.getText())) {
            showShortToast(R.string.hint_msg16);
            return;
        } else if (TextUtils.isEmpty(mEtPw.getText())) {
            showShortToast(R.string.hint_msg17);
            return;
        } else {
            // Only the code and the new password are sent; the phone number is validated above but
            // is not passed to the reset call.
            AVUser.resetPasswordBySmsCodeInBackground(mEtCode.getText().toString(), mEtPw.getText().toString(), new UpdatePasswordCallback() {
                @Override
                public void done(AVException e) {
                    if (e == null) {
                        showShortToast(R.string.hint_msg23);
                        // The screen closes only on success; on failure the user stays here to try
                        // again.
                        finish();
                    } else {//重置密码失败
                        showShortToast(R.string.hint_msg19);
                    }
                }
            });
        }
    }
}
