/*
 * Edits a device's address, adds paper stock to it, and returns the updated device to the caller.
 * The device arrives as a serialized AVObject string in the "device" extra and is parsed back into
 * a Device. setData fills the views only when parsing produced one. Saving sends the change
 * through Device.modifDevice; its "DeviceModif" success returns the device as a string extra with
 * RESULT_OK.
 */
package com.renrebex.papersclientandroid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.renrebex.papersclientandroid.R;
import com.renrebex.papersclientandroid.modle.Device;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class DeviceDetailActivity extends BaseActivity
{
    @ViewInject(R.id.tv_goods_num)
    private TextView mTvGoodsNum;

    @ViewInject(R.id.et_address)
    private EditText mEtAddress;

    @ViewInject(R.id.et_add_num)
    private EditText mEtAddGoods;

    private Device mDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_device);
        super.initBaseView();
        ViewUtils.inject(this);
        String device = getIntent().getStringExtra("device");
        try
        {
            // If parsing throws, the error is only logged and mDevice stays null, so setData
            // leaves the views empty.
            mDevice = (Device) AVObject.parseAVObject(device);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        setData();
        mBtnRightOper.setText("保存");
        mBtnRightOper.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                waittingDialog();
                mDevice.setAddress(mEtAddress.getText().toString());
                // The field holds an amount to add, not a new total. With stock 20, entering "5"
                // saves 25; an empty field keeps 20.
                int num = mDevice.getPaperCount();
                if (!TextUtils.isEmpty(mEtAddGoods.getText()))
                {
                    num += Integer.valueOf(mEtAddGoods.getText().toString());
                }
                mDevice.setPaperCount(num);
                mDevice.modifDevice(DeviceDetailActivity.this);
            }
        });

    }

    private void setData()
    {
        if (mDevice != null)
        {
            mTvTitle.setText("编号" + mDevice.getAlias());
            mEtAddress.setText(mDevice.getAddress());
            mTvGoodsNum.setText(mDevice.getPaperCount() + "");
            // The cursor is placed after the existing address so that typing adds to it.
            mEtAddress.setSelection(mEtAddress.getText().length());
        }
    }

    @Override
    public void Succeed(String key, Bundle object)
    {
        stopCusDialog();
        if (key.equals("DeviceModif"))
        {
            showShortToast(R.string.modif_succeed);
            Intent intent = new Intent();
            // The caller gets the device back in the same string form it was passed in, parsed
            // earlier with AVObject.parseAVObject.
            intent.putExtra("device", mDevice.toString());
            setResult(RESULT_OK, intent);
            finish();
        }
    }

}
