package skeletonui;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.PopupWindow;

/**
 * Back closes the dialog's help popup first; only a Back with no popup shown reaches the dialog.
 */
public class DialogKeyListener implements DialogInterface.OnKeyListener {

    private final PopupWindow help;

    public DialogKeyListener(PopupWindow help) {
        this.help = help;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && help.isShowing()) {
            help.dismiss();
            return true;
        }
        return false;
    }
}
