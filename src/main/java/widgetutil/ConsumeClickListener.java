package widgetutil;

import android.view.View;

/**
 * Takes a click without acting on it, so it goes no further.
 */
public class ConsumeClickListener implements View.OnClickListener {

    public ConsumeClickListener(int kind) {
    }

    @Override
    public void onClick(View v) {
    }
}
