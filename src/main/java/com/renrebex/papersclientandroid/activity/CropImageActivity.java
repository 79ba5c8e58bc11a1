/*
 * Loads the picture named by the imageUri extra, shrunk so its longest side is at most about 1024
 * pixels, and shows it. save crops the centred square and scales it to 300x300 when larger. It
 * then writes the square as JPEG in the cache dir under the name extra and returns its path.
 * cancel, or a failed load, returns RESULT_CANCELED.
 */
package com.renrebex.papersclientandroid.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.renrebex.papersclientandroid.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 裁剪头像: 取图片中间的正方形 (最大 300x300), 存为 JPEG, 返回 cropImagePath
 */
public class CropImageActivity extends BaseActivity {

	@ViewInject(R.id.cropImg)
	private ImageView mImgCrop;

	/**
	 * Null only when loading failed, in which case the screen is already finishing.
	 */
	private Bitmap mBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_cropimage);
		ViewUtils.inject(this);
		mBitmap = loadBitmap(getIntent().getStringExtra("imageUri"));
		if (mBitmap == null) {
			showShortToast("图片读取失败");
			cancel(null);
			return;
		}
		mImgCrop.setImageBitmap(mBitmap);
	}

	private Bitmap loadBitmap(String uri) {
		if (uri == null) {
			return null;
		}
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			// This first pass reads only the size into outWidth and outHeight.
			decode(Uri.parse(uri), opts);
			opts.inSampleSize = 1;
			// 大图按 2 的倍数缩小, 最长边不超过 1024
			while (Math.max(opts.outWidth, opts.outHeight) / opts.inSampleSize > 1024) {
				opts.inSampleSize *= 2;
			}
			opts.inJustDecodeBounds = false;
			return decode(Uri.parse(uri), opts);
		} catch (Exception e) {
			return null;
		}
	}

	private Bitmap decode(Uri uri, BitmapFactory.Options opts) throws IOException {
		// Each pass opens its own stream, and the stream is closed whatever decoding does.
		InputStream in = getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, opts);
		} finally {
			in.close();
		}
	}

	@OnClick(R.id.save)
	public void save(View v) {
		int w = mBitmap.getWidth();
		int h = mBitmap.getHeight();
		int size = Math.min(w, h);
		// Example: 800x600 gives a size of 600 and a crop starting at (100, 0).
		Bitmap square = Bitmap.createBitmap(mBitmap, (w - size) / 2, (h - size) / 2, size, size);
		// Squares of 300 or smaller keep their size.
		if (size > 300) {
			square = Bitmap.createScaledBitmap(square, 300, 300, true);
		}
		// A later save with the same name overwrites the earlier file.
		File file = new File(getCacheDir(), getIntent().getStringExtra("name") + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				square.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// On failure the screen stays open, so the user can try again or cancel.
			showShortToast("保存失败");
			return;
		}
		setResult(RESULT_OK, new Intent().putExtra("cropImagePath", file.getAbsolutePath()));
		finish();
	}

	@OnClick(R.id.cancel)
	public void cancel(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}
}
