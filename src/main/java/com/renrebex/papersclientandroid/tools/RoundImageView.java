/*
 * Replaces ImageView drawing only when the drawable is a BitmapDrawable and the view has a size: a
 * shader built from the bitmap is mapped by a scale-and-centre matrix and used to paint a circle.
 * In every other case the normal ImageView drawing is used.
 */
package com.renrebex.papersclientandroid.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像: draws its bitmap in a circle, centre-cropped to fill the view.
 */
public class RoundImageView extends ImageView {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix mMatrix = new Matrix();

	public RoundImageView(Context context) {
		super(context);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		Bitmap bitmap = drawable instanceof BitmapDrawable
				? ((BitmapDrawable) drawable).getBitmap() : null;
		int w = getWidth();
		int h = getHeight();
		if (bitmap == null || w == 0 || h == 0) {
			super.onDraw(canvas);
			return;
		}
		// 铺满并居中
		float scale = Math.max((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
		// Scaling by the larger ratio covers the view: a 200x100 bitmap in a 100x100 view gets
		// scale 1, and a translate of -50 px centres it, cropping 50 px on each side.
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate((w - bitmap.getWidth() * scale) / 2, (h - bitmap.getHeight() * scale) / 2);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(mMatrix);
		mPaint.setShader(shader);
		// The diameter is the shorter side, so a non-square view shows a centred circle.
		canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, mPaint);
	}
}
