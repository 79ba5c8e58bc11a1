/*
 * Disables a button and counts down seconds on its label. When the count ends it restores the
 * default text, re-enables the button and notifies an optional listener.
 */
package com.renrebex.papersclientandroid.tools;

import android.os.CountDownTimer;
import android.widget.Button;

/**
 * 获取验证码的button，在点击获取验证码之后，需要等待一段时间.在这个时间内，不能再次点击
 * 
 */
public class TimeButtonHelper {

	private CountDownTimer countDownTimer;

	private OnFinishListener listener;

	private Button button;

	/**
	 * 
	 * @param button
	 * @param defaultString
	 * @param max
	 *            最长倒计时总时间,秒数
	 * @param interval
	 *            倒计时每次递减的秒数
	 */
	public TimeButtonHelper(final Button button, final String defaultString,
			int max, int interval) {
		this.button = button;
		final int time = 10;
		// The tick period is 10 ms shorter than the interval, e.g. 990 ms for an interval of 1 and
		// a total of 60000 ms for a max of 60.
		countDownTimer = new CountDownTimer(max * 1000, interval * 1000 - time) {

			@Override
			public void onTick(long millisUntilFinished) {
				// Adding 15 ms before the integer division keeps a value just under a whole second
				// on that second, so 58995 ms shows (59).
				button.setText("(" + (millisUntilFinished + 15) / 1000 + ")");
			}

			@Override
			public void onFinish() {
				button.setEnabled(true);
				button.setText(defaultString);
				if (listener != null) {
					listener.finish();
				}
			}

		};
	}

	public void start() {
		button.setEnabled(false);
		countDownTimer.start();
	}

	public void setOnFinishListener(OnFinishListener listener) {
		this.listener = listener;
	}

	public interface OnFinishListener {
		public void finish();
	}

}
