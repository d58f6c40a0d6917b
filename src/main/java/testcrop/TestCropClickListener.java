package testcrop;

import android.graphics.Bitmap;
import android.view.View;

import ru.prinoto.stickman.editor2.crop.TestCrop;

/**
 * The test-crop screen's load button: shows the picture the screen decoded (none when its file
 * was missing).
 */
public class TestCropClickListener implements View.OnClickListener {

    private final int mIndex;

    private final TestCrop mHost;

    private final Bitmap mBitmap;

    public TestCropClickListener(int index, TestCrop host, Bitmap bitmap) {
        mIndex = index;
        mHost = host;
        mBitmap = bitmap;
    }

    @Override
    public void onClick(View v) {
        mHost.imageView.setImageBitmap(mBitmap);
    }
}
