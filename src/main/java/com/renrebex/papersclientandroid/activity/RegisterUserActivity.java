/*
 * Registers a new account by phone number in two steps. The send-code button first asks whether
 * the number is already taken, and only a free number gets an SMS code and a countdown on that
 * button. The next-step button then has the code checked on the server. Each request reports back
 * through Succeed(), which picks its branch by the result key; a passed check hands the referrer
 * ID and phone number to CreateUserActivity and closes this screen. An SMS broadcast receiver,
 * registered in onCreate() and unregistered in onDestroy(), copies incoming code text into the
 * code field.
 */
package com.renrebex.papersclientandroid.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.smssdk.SMSSDK;

import com.renrebex.papersclientandroid.R;
import com.renrebex.papersclientandroid.modle.User;
import com.renrebex.papersclientandroid.operation.CheckCodeOperation;
import com.renrebex.papersclientandroid.operation.SendCodeOperation;
import com.renrebex.papersclientandroid.receiver.SMSBroadcastReceiver;
import com.renrebex.papersclientandroid.tools.TimeButtonHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 注册新用户
 *
 */
public class RegisterUserActivity extends BaseActivity {

    @ViewInject(R.id.et_write_phone)
    private EditText mEtPhone;// 输入 手机号
    @ViewInject(R.id.et_code)
    private EditText mEtCode;// 输入 验证码
    @ViewInject(R.id.btn_send_code)
    private Button mBtnSendCode;// 发送验证码 按钮

    /**
     * Created and registered by registerSMSReceiver() during onCreate(); onDestroy() unregisters
     * it, so the two calls must stay paired.
     */
    private SMSBroadcastReceiver mSMSBroadcastReceiver;// 自动填验证码

    /**
     * Set only when the number turned out to be free and a code request was sent.
     */
    public String phString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sms_register);
        ViewUtils.inject(this);
        super.initBaseView();
        mTvTitle.setText(getResources().getString(R.string.register));
        // Back asks for confirmation first; confirming runs onBuilderExcute(), which finishes the
        // activity.
        mBtnBack.setOnClickListener(new View.OnClickListener() {// 返回事件

            @Override
            public void onClick(View v) {
                RegisterUserActivity.this.setBuilder("提示",
                        "验证码短信可能略有延迟，确定返回并重新开始?", RegisterUserActivity.this);
            }
        });
        registerSMSReceiver();
    }

    /**
     * 打开当前activity
     *
     * @param activity
     */
    public static void openActivity(Activity activity, User user) {
        // The referrer's objectId goes under the "objectId" extra, which Succeed() hands on as
        // the parent ID.
        Intent intent = new Intent(activity, RegisterUserActivity.class);
        intent.putExtra("objectId", user.getObjectId());
        activity.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mSMSBroadcastReceiver);
        SMSSDK.unregisterAllEventHandler();

    }

    @OnClick(R.id.btn_send_code)
    public void sendCode(View view) {
        // Only emptiness and a length of exactly 11 characters are checked, so a 10-character
        // entry is rejected here; the content itself is not examined before the existence check.
        if (!TextUtils.isEmpty(mEtPhone.getText().toString())
                && mEtPhone.getText().toString().length() == 11) {
            User user = new User();
            user.setUsername(mEtPhone.getText().toString());
            // The lookup answers asynchronously through Succeed() under the "check_user_exist"
            // key, and no code is requested until that answer arrives.
            user.checkUserExist(this);
        } else {
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_LONG).show();
        }
    }

    @OnClick(R.id.btn_nextStep)
    public void nextStep(View view) {
        if (!TextUtils.isEmpty(mEtPhone.getText().toString())
                && mEtPhone.getText().toString().length() == 11) {
            if (!TextUtils.isEmpty(mEtCode.getText().toString())) {
                // This dialog is closed by the stopCusDialog() call at the start of Succeed().
                waittingDialog();
                CheckCodeOperation checkCode = new CheckCodeOperation(mEtPhone
                        .getText().toString(), mEtCode.getText().toString());
                checkCode.startPostRequest(this);
            } else {
                Toast.makeText(this, "验证码不能为空", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void Succeed(String key, Object object) {
        // Runs for every key, including the existence check, which opened no dialog.
        stopCusDialog();
        if (key.equals("check_user_exist")) {
            User user = (User) object;
            // A non-null user means the number is already registered, so only a hint is shown and
            // no code is sent.
            if (user != null) {
                showShortToast(R.string.hint_msg13);
            } else {
                phString = mEtPhone.getText().toString();
                SendCodeOperation sendCode = new SendCodeOperation(phString);
                sendCode.startPostRequest(this);

                // 开启计时器
                TimeButtonHelper mButHelper = new TimeButtonHelper(
                        mBtnSendCode, mBtnSendCode.getText().toString(), 60, 1);
                // The finish listener is empty, so nothing beyond the helper's own handling
                // happens when the countdown ends.
                mButHelper.setOnFinishListener(new TimeButtonHelper.OnFinishListener() {
                    @Override
                    public void finish() {
                    }
                });
                mButHelper.start();
            }
        } else if (key.equals(SendCodeOperation.class.toString())) {
            // The send and check results are matched by their operation's Class.toString() text,
            // such as "class com.renrebex.papersclientandroid.operation.SendCodeOperation", so
            // those operations must report under that exact string.
            showShortToast("发送验证码成功!");
        } else if (key.equals(CheckCodeOperation.class.toString())) {
            // Reached only after the server accepted the code; the username passed on is the
            // field's current text, not phString.
            Bundle bundle = new Bundle();
            // The parent ID comes from the "objectId" extra that openActivity() and CheckDeviceCode
            // set.
            bundle.putString("parentObject", getIntent()
                    .getStringExtra("objectId"));// 父级ID
            bundle.putString("username", mEtPhone.getText().toString());// 注册用户名
            openActivity(CreateUserActivity.class, bundle);
            // Finishing removes this screen from the back stack, so Back from CreateUserActivity
            // does not return to the code form.
            finish();
        }
    }

    /**
     * 监听对话框里面的button点击事件
     */
    @Override
    protected void onBuilderExcute() {
        // Confirming the back dialog drops the entered phone number and code, so a later visit
        // starts over, as the dialog text warns.
        finish();
    }

    private void registerSMSReceiver() {
        mSMSBroadcastReceiver = new SMSBroadcastReceiver();
        mSMSBroadcastReceiver
                .setOnReceivedMessageListener(new SMSBroadcastReceiver.MessageListener() {
                    @Override
                    public void onReceived(String message) {
                        // Overwrites whatever the user typed with the receiver's text, and
                        // nextStep() then submits it as the code.
                        mEtCode.setText(message);
                    }
                });
        // Only broadcasts matching SMS_RECEIVED_ACTION reach the listener.
        registerReceiver(mSMSBroadcastReceiver, new IntentFilter(SMSBroadcastReceiver.SMS_RECEIVED_ACTION));
    }
}
