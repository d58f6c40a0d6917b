/*
 * Activity that, as soon as it is created, shows a dialog asking whether to send an error report
 * by email. Both buttons go to Success_UI_Updates, tagged 0 for OK and 1 for cancel.
 */
package ru.prinoto.stickman.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

public class ErrorReport extends Activity {
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Would you like to send a report via email?");
        builder.setTitle("Error");
        builder.setPositiveButton(android.R.string.ok, new Success_UI_Updates(this, 0));
        builder.setNegativeButton(android.R.string.cancel, new Success_UI_Updates(this, 1));
        builder.create().show();
    }
}
