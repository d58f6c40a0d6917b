/*
 * Fragment that shows the picture named by the "pic_uri" argument in a CropImageView and hands the
 * rectangle-cropped bitmap to a callback. The arguments bundle must be set before the view is
 * created, because onViewCreated reads it. onCrop depends on onViewCreated having run, since that
 * is where the crop view is looked up.
 */
package ru.prinoto.stickman.editor2.crop;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.common.base.Predicate;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.lansatro.fingerpaint.R;

import javax.annotation.Nullable;

import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;

public class RectangleCropFragment extends Fragment {

    private CropImageView mCropView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rectangle_cut, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        mCropView = view.findViewById(R.id.rect_crop_view);
        String picPath = getArguments().getString("pic_uri");
        // Absolute file paths are decoded synchronously on the calling thread, while anything else
        // is parsed as a Uri and loaded asynchronously by the crop view.
        if (picPath.startsWith("/")) {
            Bitmap bitmap = BitmapFactory.decodeFile(picPath);
            mCropView.setImageBitmap(bitmap);
        } else {
            Uri uri = Uri.parse(picPath);
            mCropView.setImageUriAsync(uri);

        }
    }

    public void onCrop(Predicate<CropResult> onFinish) {
        Bitmap bmp = mCropView.getCroppedImage();
        // An empty curve and zero padding give this result the same shape as a vector crop, even
        // though a rectangle crop has no outline; the callback's return value is ignored.
        BezierCurve dummy = new BezierCurve();
        CropResult result = new CropResult(bmp, dummy, 0, 0);
        onFinish.apply(result);
    }
}
