/*
 * Base activity that applies the shared window setup on creation, plays custom transition
 * animations when starting or finishing an activity, and manages a progress dialog.
 */
package ru.prinoto.stickman.editor2;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.lansatro.commons.utils.UIUtils;
import com.lansatro.fingerpaint.R;

public abstract class BaseActivity extends FragmentActivity {
	
	protected ProgressDialog mPd;

	protected boolean isSettingsScreen;

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.activity_finish_enter,
				R.anim.activity_finish_exit);
	}
	
	public void hideProgressDialog() {
		if (mPd != null) {
			mPd.dismiss();
		}		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIUtils.basicWindowSetup(this);
	}
	
	protected void showProgressDialog(int strResource) {
		// Each call replaces mPd without dismissing a dialog already shown, so hideProgressDialog
		// dismisses only the most recent one.
		mPd = new ProgressDialog(this);
		mPd.setMessage(getString(strResource));
		mPd.setCanceledOnTouchOutside(false);
		mPd.show();		
	}
	
	@Override
	public void startActivity(Intent intent) {
		// The transition override follows the start call because it applies to the transition just
		// requested.
		super.startActivity(intent);
		overridePendingTransition(R.anim.activity_start_enter_vert,
				R.anim.activity_start_exit_vert);
	}
	
}
