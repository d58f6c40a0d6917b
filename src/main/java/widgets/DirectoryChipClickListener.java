package widgets;

import android.view.View;
import android.widget.EditText;

/**
 * A directory chip of the pack wizard's assign dialog: a tap puts its name into the input field,
 * cursor at the end.
 */
public class DirectoryChipClickListener implements View.OnClickListener {

    private final EditText mInput;
    private final String mText;

    public DirectoryChipClickListener(int kind, EditText input, String text) {
        mInput = input;
        mText = text;
    }

    @Override
    public void onClick(View v) {
        mInput.setText(mText);
        mInput.setSelection(mText.length());
    }
}
