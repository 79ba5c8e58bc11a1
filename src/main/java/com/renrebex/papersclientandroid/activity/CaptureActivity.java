/*
 * Opens the camera into the surface view once the surface exists and decodes each preview frame
 * with zxing until a QR code is read. It then stops further frames and acts on the text.
 * handleText reads the code and phone query parameters when the text is a hierarchical URI, and
 * otherwise uses the whole text as the device code. The Intent decides the outcome: return the
 * code, return the phone, get paper at once (waiting for the GetGoodsOperation reply), or open an
 * ad page for the device. The camera is released when the surface goes or the screen pauses.
 */
package com.renrebex.papersclientandroid.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.renrebex.papersclientandroid.R;
import com.renrebex.papersclientandroid.enums.OperationType;
import com.renrebex.papersclientandroid.modle.Device;
import com.renrebex.papersclientandroid.operation.BaseOperation;
import com.renrebex.papersclientandroid.operation.GetGoodsOperation;
import com.renrebex.papersclientandroid.tools.GetGoodsHintDialog;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

/**
 * 扫描二维码: 摄像头预览帧用 zxing 解码, 按 Intent 附加数据处理结果
 * (DeviceCode: 返回 code; Client: 返回 phone; Device: 取纸, QuickGet 时直接取纸)
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {

	@ViewInject(R.id.surfaceview)
	private SurfaceView mSurfaceView;

	/**
	 * Non-null only between a successful surfaceCreated and releaseCamera; onPreviewFrame uses
	 * null to ignore late frames.
	 */
	private Camera mCamera;
	/**
	 * One reader is reused for every frame and reset after each attempt.
	 */
	private final QRCodeReader mReader = new QRCodeReader();
	/** 快速取纸的设备编号 */
	private String mAlias;

	/**
	 * Puts the type's value under sweepType. handleText compares that value only with Client,
	 * while DeviceCode and QuickGet are looked up as extra keys. So this entry point leads only to
	 * the Client path or the default ad path.
	 */
	public static void openActivity(Activity activity, OperationType type) {
		Intent intent = new Intent(activity, CaptureActivity.class);
		intent.putExtra("sweepType", type.getValue());
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		ViewUtils.inject(this);
		mSurfaceView.getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera = Camera.open();
			// Rotates the on-screen preview 90 degrees for portrait; the frame bytes given to
			// onPreviewFrame are not rotated.
			mCamera.setDisplayOrientation(90);
			Camera.Parameters params = mCamera.getParameters();
			List<String> modes = params.getSupportedFocusModes();
			// Continuous focus is set only where the camera lists it; otherwise the default mode
			// stays.
			if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				mCamera.setParameters(params);
			}
			mCamera.setPreviewDisplay(holder);
			mCamera.setPreviewCallback(this);
			mCamera.startPreview();
		} catch (Exception e) {
			// Any failure while opening or starting releases whatever was opened, so the camera is
			// not held with no preview.
			releaseCamera();
			showShortToast("无法打开相机");
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Released here as well as in surfaceDestroyed; releaseCamera does nothing the second time
		// because mCamera is then null.
		releaseCamera();
	}

	private void releaseCamera() {
		if (mCamera != null) {
			// The callback is cleared before stopPreview so no frame arrives for a released
			// camera.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	/** 每一帧都解码; 没有二维码的帧不做处理, 等下一帧 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (mCamera == null || data == null) {
			return;
		}
		// The whole frame is read at the preview size, in the camera's own orientation, with no
		// crop window.
		Camera.Size size = camera.getParameters().getPreviewSize();
		String text;
		try {
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
					size.width, size.height, 0, 0, size.width, size.height, false);
			text = mReader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (Exception e) {
			// Frames without a readable code throw and are skipped; the next frame tries again.
			return;
		} finally {
			// Runs on both paths so the reused reader starts each frame fresh.
			mReader.reset();
		}
		// Removing the callback first means a code is handled once, even though the preview keeps
		// running.
		mCamera.setPreviewCallback(null);
		handleText(text);
	}

	private void handleText(String text) {
		Intent intent = getIntent();
		Uri uri = Uri.parse(text);
		String alias = uri.isHierarchical() ? uri.getQueryParameter("code") : null;
		String phone = alias != null ? uri.getQueryParameter("phone") : null;
		if (alias == null) {
			alias = text;
		}

		if (intent.hasExtra(OperationType.DeviceCode.getValue())) {
			setResult(RESULT_OK, new Intent().putExtra("code", alias));
		} else if (OperationType.Client.getValue().equals(intent.getStringExtra("sweepType"))) {
			// This path returns the whole scanned text, not the parsed phone.
			setResult(RESULT_OK, new Intent().putExtra("phone", text));
		} else if (intent.hasExtra(OperationType.QuickGet.getValue())) {
			// 快速取纸: 不看广告, 直接取纸
			if (getCurrentUser() == null) {
				// With no user, the login screen opens with the scanned phone and this screen then
				// finishes.
				LoginActivity.openActivity(this, phone);
			} else {
				mAlias = alias;
				waittingDialog();
				// Returning here skips finish, so the screen waits for the reply; mAlias is kept
				// for the failure dialog.
				new GetGoodsOperation(alias).startPostRequest(this);
				return;
			}
		} else {
			// Codes listed among the web devices open the web ad page; all others open the native
			// one.
			Intent adv = new Intent(this, isWebDevice(alias) ? AdvertisementWebActivity.class
					: AdvertisementActivity.class);
			adv.putExtra("code", alias);
			if (phone != null) {
				adv.putExtra("phone", phone);
			}
			startActivity(adv);
		}
		finish();
	}

	private static boolean isWebDevice(String alias) {
		List<Device> devices = Device.getWebDevices();
		// A null device list means no code counts as a web device.
		if (devices != null) {
			for (Device device : devices) {
				if (alias.equals(device.getAlias())) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void Succeed(String key, Object object) {
		stopCusDialog();
		if (key.equals(GetGoodsOperation.class.toString())) {
			showShortToast(R.string.get_succeed);
			finish();
		}
	}

	@Override
	public void didFail(BaseOperation baseOper, int code, String errorMsg) {
		stopCusDialog();
		new GetGoodsHintDialog(this, errorMsg, mAlias).show();
	}
}
