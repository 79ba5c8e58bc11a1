/*
 * Lets every instance share one fixed size through the static WIDTH and HEIGHT fields, which
 * replace the measure specs from the layout; while either is zero or below, normal VideoView
 * measuring is used.
 */
package com.renrebex.papersclientandroid.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView that takes the size WIDTH x HEIGHT (e.g. the screen) once both are set.
 */
public class MyVideoView extends VideoView {

	/**
	 * Static, so one assignment sizes all instances; it applies from their next measure pass,
	 * since setting it requests no layout.
	 */
	public static int WIDTH;
	public static int HEIGHT;

	public MyVideoView(Context context) {
		super(context);
	}

	public MyVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (WIDTH > 0 && HEIGHT > 0) {
			setMeasuredDimension(WIDTH, HEIGHT);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
