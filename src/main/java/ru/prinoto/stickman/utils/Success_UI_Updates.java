package ru.prinoto.stickman.utils;

import android.content.DialogInterface;
import android.content.Intent;

import com.lansatro.commons.utils.DevTools;

/**
 * Button listener of the ErrorReport dialog. Action 0 (OK) mails the report that came with the
 * activity's intent as EXTRA_TEXT; any action closes the activity.
 */
public class Success_UI_Updates implements DialogInterface.OnClickListener {

    private final ErrorReport mActivity;
    private final int mAction;

    public Success_UI_Updates(ErrorReport activity, int action) {
        mActivity = activity;
        mAction = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (mAction == 0) {
            String report = mActivity.getIntent().getStringExtra(Intent.EXTRA_TEXT);
            DevTools.sendStacktrace(mActivity, report == null ? "" : report);
        }
        dialog.dismiss();
        mActivity.finish();
    }
}
