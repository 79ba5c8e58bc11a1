/*
 * Lets the current user change their password: the three fields come from the layout, and the
 * button handler checks them locally before one background update call. Its callback closes the
 * waiting dialog and then either finishes the screen or shows the error message.
 */
package com.renrebex.papersclientandroid.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.UpdatePasswordCallback;
import com.renrebex.papersclientandroid.R;
import com.renrebex.papersclientandroid.modle.User;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 修改密码<br>
 * <br>
 * 类名称：ModifPasswordActivity<br>
 */
public class ModifPasswordActivity extends BaseActivity{

    /** 旧密码 */
    @ViewInject(R.id.et_old_password)
    private EditText mEtOldPw;
    /** 新密码 */
    @ViewInject(R.id.et_new_password1)
    private EditText mEtPw1;
    /** 确认新密码 */
    @ViewInject(R.id.et_new_password2)
    private EditText mEtPw2;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.modif_password);
	ViewUtils.inject(this);
	super.initBaseView();
	
	mTvTitle.setText(getResources().getString(R.string.modif_pw));
    }
    
    /***
     * 修改密码
     * @param v
     */
    @OnClick(R.id.btn_modif_pw)
    public void modifPassword(View v){
	String oldPw = mEtOldPw.getText().toString();
	String pw1 = mEtPw1.getText().toString();
	String pw2 = mEtPw2.getText().toString();
	
	// Checks run in order and stop at the first failure: empty old password, then either new field
	// empty, then a mismatch; e.g. "abc" and "abd" pass the first two and fail the last.
	if(TextUtils.isEmpty(oldPw)){
	    showShortToast(R.string.hint_msg28);
	}else if(TextUtils.isEmpty(pw1) || TextUtils.isEmpty(pw2)){
	    showShortToast(R.string.hint_msg26);
	}else if(!pw1.equals(pw2)){
	    showShortToast(R.string.hint_msg27);
	}else{
	    
	    waittingDialog();
	    // pw2 equals pw1 by this point; the callback closes the waiting dialog first, so it closes
	    // on both success and failure.
	    User.getCurrentUser().updatePasswordInBackground(oldPw, pw2, new UpdatePasswordCallback() {
		
		@Override
		public void done(AVException e) {
		    stopCusDialog();
		    if(e == null){
			showShortToast(R.string.hint_msg31);
			finish();
		    }else{
			showShortToast(e.getMessage());
		    }
		}
	    });
	}
    }
}
