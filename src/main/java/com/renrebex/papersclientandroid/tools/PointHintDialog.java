/*
 * Shows a point amount in a centered dialog whose only button dismisses it. The amount is fixed at
 * construction and written into the text view in onCreate. The window is also sized from the
 * device width there.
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

public class PointHintDialog extends Dialog implements OnClickListener {

	private BaseActivity mContext;
	private Button mBtnNice;
	private int mPoint;
	private TextView mTvPoint;

	public PointHintDialog(BaseActivity context, int point) {
		super(context, R.style.CustomDialog);
		mContext = context;
		mPoint = point;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = LayoutInflater.from(mContext).inflate(R.layout.point_hint,
				null);
		setContentView(view);

		mTvPoint = (TextView) findViewById(R.id.tv_point);
		mBtnNice = (Button) findViewById(R.id.btn_nice);

		mBtnNice.setOnClickListener(this);
		// Concatenating with "" turns the int into its decimal text, e.g. 20 becomes "20".
		mTvPoint.setText(mPoint + "");

		Window window = getWindow();
		final WindowManager.LayoutParams params = window.getAttributes();
		int width = OftenUseTools.getDeviceWidth(mContext) / 3 * 2;
		params.width = width;
		// On a 1080 px wide screen this gives a 720 by 820 window.
		params.height = width + 100;
		params.gravity = Gravity.CENTER;
		window.setAttributes(params);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_nice:
			this.dismiss();
			break;

		default:
			break;
		}

	}
}
