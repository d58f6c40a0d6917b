package croptask;

import android.content.Intent;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ru.prinoto.stickman.editor2.crop.CropActivity;
import ru.prinoto.stickman.editor2.data.assets.SvgBitmapsRepository;

/**
 * Turns the cropped pictures into the crop screen's result. After the setup step the setup
 * fragment renders them with their border and alignment; otherwise they are stored as they are,
 * with no padding. One picture goes out under "crop_command", several under "crop_command_multi";
 * when asked, the first one is also written as a PNG under "cropped_png_path".
 */
public class CropTask implements Callable<Intent> {

    private final CropActivity mActivity;
    private final List<Bitmap> mBitmaps;

    public CropTask(int kind, CropActivity activity, List<Bitmap> bitmaps) {
        mActivity = activity;
        mBitmaps = bitmaps;
    }

    @Override
    public Intent call() throws Exception {
        Intent result;
        if (mActivity.stage == 2) {
            result = mActivity.setupFragment.returnData().blockingGet();
        } else {
            SvgBitmapsRepository repo = new SvgBitmapsRepository(mActivity);
            List<String> ids = new ArrayList<>();
            for (Bitmap bm : mBitmaps) {
                if (bm != null) {
                    ids.add(repo.storeEmbeddedBitmap(bm));
                }
            }
            result = new Intent();
            result.putExtra("xpad", 0f);
            result.putExtra("ypad", 0f);
            if (ids.size() == 1) {
                result.putExtra("crop_command", ids.get(0));
            } else {
                result.putExtra("crop_command_multi", ids.toArray(new String[0]));
            }
        }
        if (mActivity.returnPngPath) {
            Bitmap first = null;
            for (Bitmap bm : mBitmaps) {
                if (bm != null) {
                    first = bm;
                    break;
                }
            }
            if (first != null) {
                File out = new File(mActivity.getCacheDir(), "cropped_" + System.currentTimeMillis() + ".png");
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    first.compress(Bitmap.CompressFormat.PNG, 100, fos);
                }
                result.putExtra("cropped_png_path", out.getAbsolutePath());
            }
        }
        return result;
    }
}
