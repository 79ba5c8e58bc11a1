/*
 * Congratulates the user after registration and shows the bonus points. One button dismisses the
 * dialog. The other opens UserHomeActivity through the BaseActivity and then dismisses. This
 * dialog does not resize its window.
 */
package com.renrebex.papersclientandroid.tools;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.renrebex.papersclientandroid.R;
import com.renrebex.papersclientandroid.activity.BaseActivity;
import com.renrebex.papersclientandroid.activity.UserHomeActivity;

public class RegisterSucceedDialog extends Dialog implements OnClickListener {

	private BaseActivity mContext;
	private Button mBtnLook;
	private Button mBtnNice;
	private TextView mTvPoint;
	/**
	 * Stays 0 unless setRegisterBonus is called.
	 */
	private int mRegisterBonus;

	public RegisterSucceedDialog(BaseActivity context) {
		super(context, R.style.CustomDialog);
		mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.register_succeed, null);
		setContentView(view);

		mBtnLook = (Button) findViewById(R.id.btn_look);
		mBtnNice = (Button) findViewById(R.id.btn_nice);
		mTvPoint = (TextView) findViewById(R.id.tv_point);

		// The bonus is read only here, so setRegisterBonus must be called before the dialog is
		// first shown; later calls don't update the text. A bonus of 50 reads "50积分".
		mTvPoint.setText(mRegisterBonus + "积分");
		mBtnLook.setOnClickListener(this);
		mBtnNice.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 点击好哒
		case R.id.btn_nice:
			this.dismiss();
			break;
		case R.id.btn_look:
			// 页面跳转
			mContext.openActivity(UserHomeActivity.class);
			this.dismiss();
			break;

		default:
			break;
		}
	}

	public void setRegisterBonus(int registerBonus) {
		this.mRegisterBonus = registerBonus;
	}

}
