/*
 * Shows a centered hint dialog with a message supplied by the caller and two buttons. The rule
 * button opens RuleWebActivity through the BaseActivity, passing the device id under the
 * "deviceId" key, and leaves the dialog showing. The other button only dismisses. Views are looked
 * up and the window is sized in onCreate, which runs when the dialog is first shown.
 */
package com.renrebex.papersclientandroid.tools;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.renrebex.papersclientandroid.R;
import com.renrebex.papersclientandroid.activity.BaseActivity;
import com.renrebex.papersclientandroid.activity.RuleWebActivity;

public class GetGoodsHintDialog extends Dialog implements OnClickListener {

	private BaseActivity mContext;
	private Button mBtnNice;
	private TextView mTvDesc;
	private String mMsg;
	private Button mBtnRule;
	private String mDeviceId;
	
	public GetGoodsHintDialog(BaseActivity context ,String msg,String deviceId) {
		super(context,R.style.CustomDialog);
		mContext = context;
		mMsg = msg;
		mDeviceId = deviceId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.get_goods_hint, null);
		setContentView(view);

		mTvDesc = (TextView) findViewById(R.id.tv_hint);
		mBtnNice = (Button) findViewById(R.id.btn_nice);
		mBtnRule = (Button) findViewById(R.id.btn_get_rule);

		mBtnRule.setOnClickListener(this);
		mBtnNice.setOnClickListener(this);

		Window window = getWindow();
		final WindowManager.LayoutParams params = window.getAttributes();
		// Divides before multiplying, so a 1080 px wide screen gives 360 * 2 = 720 and a 1000 px
		// one gives 333 * 2 = 666.
		int width = OftenUseTools.getDeviceWidth(mContext) / 3 * 2;
		params.width = width + 50;
		// With a width of 720, the window is 770 wide and 870 high.
		params.height = width + 150;
		params.gravity = Gravity.CENTER;
		window.setAttributes(params);
		mTvDesc.setText(mMsg);
	}

	@Override
	public void onClick(View v) {
		Bundle bundle;
		switch (v.getId()) {
		case R.id.btn_get_rule:
			bundle = new Bundle();
			bundle.putString("deviceId", mDeviceId);
			mContext.openActivity(RuleWebActivity.class,bundle);
			break;
		case R.id.btn_nice:
			this.dismiss();
			break;

		default:
			break;
		}

	}
}
