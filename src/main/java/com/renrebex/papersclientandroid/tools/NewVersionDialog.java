/*
 * Offers an app upgrade in a centered square dialog. The upgrade button calls the
 * VersionDialogClick set through setDialogClick and leaves the dialog open; the cancel button
 * dismisses it. In force mode the back key and outside taps can't cancel the dialog and the cancel
 * button is hidden, so the upgrade callback is the only action left.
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

import com.renrebex.papersclientandroid.R;
import com.renrebex.papersclientandroid.activity.BaseActivity;

public class NewVersionDialog extends Dialog implements OnClickListener {
	private BaseActivity mContext;
	private Button mBtnUpgrade;
	private Button mBtnCancel;

	private boolean mIsForce;
	private VersionDialogClick mDialogClick;

	public void setDialogClick(VersionDialogClick dialogClick) {
		this.mDialogClick = dialogClick;
	}

	public NewVersionDialog(BaseActivity context, boolean isForce) {
		super(context, R.style.CustomDialog);
		mContext = context;
		mIsForce = isForce;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = LayoutInflater.from(mContext).inflate(R.layout.new_version,
				null);
		setContentView(view);

		mBtnUpgrade = (Button) findViewById(R.id.btn_upgrade);
		mBtnCancel = (Button) findViewById(R.id.btn_cancel);

		mBtnUpgrade.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);

		Window window = getWindow();
		final WindowManager.LayoutParams params = window.getAttributes();
		// Two thirds of the screen width after integer division; 1080 px gives 720, which is used
		// for both width and height.
		int width = OftenUseTools.getDeviceWidth(mContext) / 3 * 2;
		params.width = width;
		params.height = width;
		params.gravity = Gravity.CENTER;

		window.setAttributes(params);

		if (mIsForce) {
			this.setCancelable(false);
			mBtnCancel.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_upgrade:
			// setDialogClick must have been called before this button is pressed.
			mDialogClick.upgradeVersion();
			break;
		case R.id.btn_cancel:
			this.dismiss();
			break;

		default:
			break;
		}
	}

	public interface VersionDialogClick {
		public void upgradeVersion();
	}

}
