/*
 * Lists devices page by page in a pull-to-refresh list, lets the user look up one device by a
 * typed or scanned code, open a device's detail screen, and unlock a device after a confirmation
 * prompt. Requests go out through Device and UnlockOperation. Replies arrive in Succeed, which
 * tells them apart by className, updates mDeviceList and then notifies the adapter. mCurrentPage,
 * mIndex and mDevice carry state from a request or a tap to the callback that later uses it.
 * onCreate injects views before initAdapter and initListView because both use the injected list
 * views.
 */
package com.renrebex.papersclientandroid.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.avos.avoscloud.AVObject;
import com.renrebex.papersclientandroid.R;
import com.renrebex.papersclientandroid.adapter.CommonAdapter;
import com.renrebex.papersclientandroid.adapter.ViewHolder;
import com.renrebex.papersclientandroid.enums.OperationType;
import com.renrebex.papersclientandroid.modle.Device;
import com.renrebex.papersclientandroid.operation.UnlockOperation;
import com.renrebex.papersclientandroid.pullableview.PullToRefreshLayout;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

public class DeviceListActivity extends BaseActivity {

    @ViewInject(R.id.tv_code)
    private EditText mEtQrCode;
    @ViewInject(R.id.refresh_view)
    private PullToRefreshLayout mPullList;
    @ViewInject(R.id.content_view)
    private ListView mLvDevice;
    /**
     * Backing list shared with the adapter; it is only edited in place and then followed by
     * notifyDataSetChanged, so the adapter keeps seeing the same instance.
     */
    private ArrayList<Device> mDeviceList;
    private BaseAdapter mBaseAdapter;
    /**
     * Page number of the last list reply, used by load-more: after page 2 arrives, pulling up
     * requests page 3.
     */
    private int mCurrentPage = 0;
    /**
     * Request code for the detail screen, also passed to the scanner as the DeviceCode extra.
     */
    private final int MODIF_DEVICE = 9;
    /**
     * Position of the last tapped row, where an edited device returned by the detail screen is
     * written back.
     */
    private int mIndex = 0;
    /**
     * Request code for the scan screen; its result fills the search field.
     */
    private final int DEVICE_CODE = 5;
    /**
     * Device whose unlock button was pressed last, read by onBuilderExcute to get the alias to
     * unlock.
     */
    private Device mDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_device_list);
        super.initBaseView();
        ViewUtils.inject(this);
        super.setPullList(mPullList);
        initAdapter();
        initListView();
        mTvTitle.setText("我的发纸机");
        Device.getDeviceList(this, mCurrentPage);
    }

    private void initAdapter() {
        mDeviceList = new ArrayList<>();
        mBaseAdapter = new CommonAdapter<Device>(this, mDeviceList, R.layout.device_item) {
            @Override
            public void convert(ViewHolder helper, final Device item) {
                helper.setText(R.id.tv_no_desc, item.getAlias());
                helper.setText(R.id.tv_goods_num, item.getPaperCount() + "包");
                helper.setText(R.id.tv_address, item.getAddress());
                Button btnUnlock = helper.getView(R.id.btn_unlock);
                btnUnlock.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only the prompt is shown here; the unlock request itself is sent from
                        // onBuilderExcute using mDevice.
                        setBuilder("提示", "确定对编号为" + item.getAlias() + "的设备开锁吗?", DeviceListActivity.this);
                        mDevice = item;

                    }
                });
            }
        };

        mLvDevice.setAdapter(mBaseAdapter);
    }

    @Override
    protected void onBuilderExcute() {
        waittingDialog();
        unlockOperation(mDevice.getAlias());
    }

    private void unlockOperation(String alias) {
        UnlockOperation unlockOper = new UnlockOperation(alias);
        unlockOper.startPostRequest(this);
    }

    @OnClick(R.id.btn_search)
    public void searchDevice(View v) {
        // An empty field reloads the whole list from page 0 without a waiting dialog; any text is
        // looked up as a single device id.
        if (TextUtils.isEmpty(mEtQrCode.getText())) {
            Device.getDeviceList(this, 0);
        } else {
            waittingDialog();
            Device.getDeviceById(this, mEtQrCode.getText().toString());
        }
    }

    @OnClick(R.id.btn_sweep)
    public void openScanQR(View v) {
        Intent intent = new Intent(this, CaptureActivity.class);
        intent.putExtra(OperationType.DeviceCode.getValue(), "" + MODIF_DEVICE);
        intent.putExtra("sweepType", OperationType.Device.getValue());
        startActivityForResult(intent, DEVICE_CODE);

    }

    private void initListView() {
        mPullList.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // Refresh asks for page 0 so that Succeed replaces the list instead of appending
                // to it.
                Device.getDeviceList(DeviceListActivity.this, 0);
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                Device.getDeviceList(DeviceListActivity.this, mCurrentPage + 1);
            }
        });

        mLvDevice.setBackgroundColor(getResources().getColor(R.color.background_color));
        mLvDevice.setDivider(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        mLvDevice.setDividerHeight(1);
        mLvDevice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mIndex = position;
                Intent intent = new Intent(DeviceListActivity.this, DeviceDetailActivity.class);
                // The device is passed in its toString form, and the edited one comes back as a
                // string that onActivityResult rebuilds with AVObject.parseAVObject.
                intent.putExtra("device", mDeviceList.get(position).toString());
                startActivityForResult(intent, MODIF_DEVICE);
            }
        });
    }

    @Override
    public void Succeed(String className, Bundle object) {
        stopCusDialog();
        // refreshHeadOrFinish runs for every reply type, including single-device and unlock
        // replies, not only list pages.
        mPullList.refreshHeadOrFinish();
        if (className.equals("DeviceList")) {
            int page = object.getInt("currentPage");
            List<Device> deviceList = (List<Device>) object.getSerializable("deviceList");
            mCurrentPage = page;
            // Page 0 replaces the rows and any later page appends: a page 0 reply with 10 devices
            // leaves 10 rows, and a following page 1 reply with 10 more leaves 20.
            if (page == 0) {
                mDeviceList.clear();
            }
            if (deviceList != null) {
                mDeviceList.addAll(deviceList);
            }
            mBaseAdapter.notifyDataSetChanged();
        } else if (className.equals("DeviceSingle")) {
            String device = object.getString("device");
            // A single-device reply always empties the list first, so a missing device or a failed
            // parse leaves the list empty.
            mDeviceList.clear();
            if (device != null) {
                try {
                    mDeviceList.add((Device) AVObject.parseAVObject(device));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                showShortToast("没有该设备");
            }

            mBaseAdapter.notifyDataSetChanged();
        } else if (UnlockOperation.class.toString().equals(className)) {
            showShortToast(R.string.unlock_succeed);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == MODIF_DEVICE) {
                String deviceStr = data.getStringExtra("device");
                try {
                    Device device = (Device) AVObject.parseAVObject(deviceStr);
                    // mIndex still holds the row tapped before the detail screen opened; a parse
                    // failure is printed and leaves that row unchanged.
                    mDeviceList.set(mIndex, device);
                    mBaseAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == DEVICE_CODE) {
                String code = data.getStringExtra("code");
                mEtQrCode.setText(code);
            }

        }
    }
}
