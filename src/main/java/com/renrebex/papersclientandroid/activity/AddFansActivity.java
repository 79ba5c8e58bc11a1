/*
 * Shows the signed-in user's mobile number as a 400x400 QR code on the invite screen, or the
 * username when the number is empty. onCreate builds the title bar, picks the text and hands it to
 * createQRCode, which turns zxing's bit matrix into a bitmap.
 */
package com.renrebex.papersclientandroid.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.renrebex.papersclientandroid.R;
import com.renrebex.papersclientandroid.modle.User;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 邀请好友: 显示当前用户手机号的二维码, 新用户注册时扫描它作为推荐人
 */
public class AddFansActivity extends BaseActivity {

	@ViewInject(R.id.img_qr)
	private ImageView mImgQr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_fans);
		ViewUtils.inject(this);
		super.initBaseView();
		mTvTitle.setText("邀请好友");
		User user = getCurrentUser();
		// With no signed-in user, the screen keeps its title and an empty image.
		if (user == null) {
			return;
		}
		String phone = user.getMobilePhoneNumber();
		if (phone == null || "".equals(phone)) {
			phone = user.getUsername();
		}
		try {
			mImgQr.setImageBitmap(createQRCode(phone, 400));
		} catch (WriterException e) {
			showShortToast("二维码生成失败");
		}
	}

	/**
	 * Each module set in the matrix becomes a black pixel and every other one white. Pixels are
	 * stored row by row, so (x, y) sits at index y * size + x; for example, x=3, y=2 with size 400
	 * is index 803.
	 */
	private Bitmap createQRCode(String text, int size) throws WriterException {
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
		int[] pixels = new int[size * size];
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
	}
}
