package ui;

import android.view.View;

import cropui.CropFragment;
import ru.prinoto.stickman.editor2.TestCut;

/**
 * The test-cut screen's button: cuts the object out of the screen's picture and shows the result.
 */
public class IndexedClickListener implements View.OnClickListener {

    private final TestCut mHost;

    private final int mIndex;

    public IndexedClickListener(TestCut host, int index) {
        mHost = host;
        mIndex = index;
    }

    @Override
    public void onClick(View v) {
        mHost.bitmap = CropFragment.cutOut(mHost.bitmap);
        mHost.fullScreenImageView.setImageBitmap(mHost.bitmap);
    }
}
