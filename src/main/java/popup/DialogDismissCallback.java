package popup;

import android.view.Gravity;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * A dialog button that shows a help popup over the dialog, leaving the dialog open.
 */
public class DialogDismissCallback implements MaterialDialog.SingleButtonCallback {

    private final PopupWindow popup;

    public DialogDismissCallback(PopupWindow popup) {
        this.popup = popup;
    }

    @Override
    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        popup.showAtLocation(dialog.getView(), Gravity.CENTER, 0, 0);
    }
}
