/*
 * Checks that the entered text names an existing user before registration goes on. The field can
 * be prefilled from the "phone" extra, typed in, or filled from the phone returned by
 * CaptureActivity. checkCode asks User.checkUserExist, and the answer arrives in Succeed under
 * "check_user_exist". A found user's objectId is sent to RegisterUserActivity and this screen
 * closes; a null user shows a hint and clears the field.
 */
package com.renrebex.papersclientandroid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.renrebex.papersclientandroid.R;
import com.renrebex.papersclientandroid.enums.OperationType;
import com.renrebex.papersclientandroid.modle.User;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 验证邀请码
 */
public class CheckDeviceCode extends BaseActivity
{
    @ViewInject(R.id.tv_code)
    private EditText mEtCode;

    /**
     * Request code that lets onActivityResult recognise the scanner's reply among other results.
     */
    private final int GET_DEVICE_PHONE = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recommend_code);
        ViewUtils.inject(this);
        super.initBaseView();
        mTvTitle.setText(getResources().getString(R.string.register));
        String phone = getIntent().getStringExtra("phone");
        if (phone != null)
        {
            mEtCode.setText(phone);
        }
    }

    @OnClick(R.id.btn_check)
    public void checkCode(View v)
    {
        if (TextUtils.isEmpty(mEtCode.getText()))
        {
            showShortToast(R.string.hint_msg9);
        }
        else
        {
            // This dialog is closed at the start of Succeed, whatever key is reported.
            waittingDialog();
            User user = new User();
            user.setUsername(mEtCode.getText().toString());
            user.checkUserExist(this);
        }
    }

    @OnClick(R.id.img_sweep)
    public void getQR(View v)
    {

        Intent intent = new Intent(this, CaptureActivity.class);
        intent.putExtra("sweepType", OperationType.Client.getValue());
        this.startActivityForResult(intent, GET_DEVICE_PHONE);
    }

    @Override
    public void Succeed(String key, Object object)
    {
        stopCusDialog();
        if (key.equals("check_user_exist"))
        {
            User user = (User) object;
            if (user == null)
            {
                showShortToast(R.string.hint_msg10);
                mEtCode.getText().clear();
            }
            else
            {
                Intent intent = new Intent(this, RegisterUserActivity.class);
                intent.putExtra("objectId", user.getObjectId());
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful scan started by getQR fills the field. A cancelled scan, or any other
        // request code, leaves the text as it was.
        if (requestCode == GET_DEVICE_PHONE && resultCode == RESULT_OK)
        {
            String phone = data.getStringExtra("phone");
            mEtCode.setText(phone);
        }
    }

}
