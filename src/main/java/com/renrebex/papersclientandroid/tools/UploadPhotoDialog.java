/*
 * Lets the user pick a profile photo from the album or the camera and returns a cropped image path
 * through DialogClick. Picking opens the album or camera from the host Activity while the dialog
 * stays open, and the Activity must forward its onActivityResult to this dialog's method. That
 * method passes album and camera results to OftenUseTools.photoForResult tagged with
 * FLAG_CIRCLE_PHOTO. When the crop result returns under that code, it hands the path to the
 * listener and dismisses.
 */
package com.renrebex.papersclientandroid.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.renrebex.papersclientandroid.R;

/**
 * 上传头像的Dialog
 * 
 */
public class UploadPhotoDialog extends Dialog implements OnClickListener {

	private Activity mContext;
	private Button mBtnPhotos;
	private Button mBtnCamera;
	private Button mBtnClose;
	private DialogClick mDialogClick;
	/**
	 * Request code for the crop step. It must differ from PHOTO_ALBUM and PHOTO_CAMERA, which mark
	 * album and camera results.
	 */
	private final int FLAG_CIRCLE_PHOTO = 9;

	public UploadPhotoDialog(Activity context) {
		super(context, R.style.CustomDialog);
		this.mContext = context;
	}

	public void setDialogClick(DialogClick mDialogClick) {
		this.mDialogClick = mDialogClick;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = LayoutInflater.from(mContext).inflate(R.layout.select_img,
				null);
		setContentView(view);

		mBtnPhotos = (Button) findViewById(R.id.btn_photos);
		mBtnCamera = (Button) findViewById(R.id.btn_camera);
		mBtnClose = (Button) findViewById(R.id.btn_close);

		mBtnPhotos.setOnClickListener(this);
		mBtnCamera.setOnClickListener(this);
		mBtnClose.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_photos:
			OftenUseTools.openPhotoAlbum(mContext);
			break;
		case R.id.btn_camera:
			OftenUseTools.openCamera(mContext);
			break;
		case R.id.btn_close:
			this.dismiss();
			break;

		default:
			break;
		}

	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK, such as a cancelled pick, is ignored and the dialog
		// stays open.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// 拍照或相册返回
			case OftenUseTools.PHOTO_CAMERA:
			case OftenUseTools.PHOTO_ALBUM:
				OftenUseTools.photoForResult(requestCode, resultCode, data,
						mContext, FLAG_CIRCLE_PHOTO, "logo");
				break;
			case FLAG_CIRCLE_PHOTO:
				String path = data.getStringExtra("cropImagePath");
				// setDialogClick must have been called before a crop result arrives.
				mDialogClick.getPhotoUrl(path);
				this.dismiss();
				break;

			default:
				break;
			}
		}
	}

	public interface DialogClick {
		public void getPhotoUrl(String path);
	}
}
