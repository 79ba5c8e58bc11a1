/*
 * Starts the album picker or the camera with fixed request codes and, from the caller's
 * onActivityResult, turns either result into an image URI passed to CropImageActivity under the
 * caller's own request code. The camera path depends on sCameraFile, set by openCamera before the
 * result arrives.
 */
package com.renrebex.papersclientandroid.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.renrebex.papersclientandroid.activity.CropImageActivity;

import java.io.File;

/**
 * 常用工具: 版本号, 屏幕宽度, 相册/拍照取图后进入裁剪页
 */
public class OftenUseTools {

	public static final int PHOTO_ALBUM = 20;
	public static final int PHOTO_CAMERA = 21;

	/** File the camera app writes to; photoForResult reads it back for PHOTO_CAMERA. */
	private static File sCameraFile;

	public static String getAppVersion(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
			// An unset version name and a lookup failure both give an empty string.
			return name == null ? "" : name;
		} catch (Exception e) {
			return "";
		}
	}

	public static int getDeviceWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** 打开相册 */
	public static void openPhotoAlbum(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		activity.startActivityForResult(intent, PHOTO_ALBUM);
	}

	/** 拍照 */
	public static void openCamera(Activity activity) {
		File dir = activity.getExternalCacheDir();
		// Falls back to the internal cache dir when getExternalCacheDir returns null.
		sCameraFile = new File(dir != null ? dir : activity.getCacheDir(), "camera.jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(sCameraFile));
		activity.startActivityForResult(intent, PHOTO_CAMERA);
	}

	/** 相册或拍照返回后打开裁剪页, 结果以 cropRequest 返回 (cropImagePath) */
	public static void photoForResult(int requestCode, int resultCode, Intent data,
			Activity activity, int cropRequest, String name) {
		// Cancelled results end here and unknown request codes at the null URI check, so every
		// result the activity gets can be passed in.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		Uri uri = null;
		if (requestCode == PHOTO_ALBUM && data != null) {
			uri = data.getData();
		} else if (requestCode == PHOTO_CAMERA && sCameraFile != null) {
			// For the camera the image is read from the file named in EXTRA_OUTPUT, not from data.
			uri = Uri.fromFile(sCameraFile);
		}
		if (uri == null) {
			return;
		}
		Intent intent = new Intent(activity, CropImageActivity.class);
		intent.putExtra("imageUri", uri.toString());
		intent.putExtra("name", name);
		activity.startActivityForResult(intent, cropRequest);
	}
}
