/*
 * Shows the title bar and the waiting dialog while GetDuibaUrlOperation runs. It then hands the
 * returned URL, plus its own navColor and titleColor extras, to CreditActivity and finishes, so
 * back skips this screen. Failures go to BaseActivity's didFail, which closes the dialog and shows
 * the message.
 */
package com.renrebex.papersclientandroid.activity;

import android.content.Intent;
import android.os.Bundle;

import com.renrebex.papersclientandroid.R;
import com.renrebex.papersclientandroid.operation.GetDuibaUrlOperation;

/**
 * 积分商城: gets the shop's login URL, then opens it in CreditActivity with the colours it was
 * given.
 */
public class PointShopActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_title);
		super.initBaseView();
		mTvTitle.setText("积分商城");
		waittingDialog();
		new GetDuibaUrlOperation().startPostRequest(this);
	}

	@Override
	public void Succeed(String key, Object obj) {
		stopCusDialog();
		if (key.equals(GetDuibaUrlOperation.class.toString())) {
			Intent intent = new Intent(this, CreditActivity.class);
			// For this reply key the result object is cast to the String URL.
			intent.putExtra("url", (String) obj);
			intent.putExtra("navColor", getIntent().getStringExtra("navColor"));
			intent.putExtra("titleColor", getIntent().getStringExtra("titleColor"));
			startActivity(intent);
			finish();
		}
	}
}
