/*
 * Shows the chosen picture in a crop view and, on request, writes the cropped region to a PNG in
 * the cache directory. onViewCreated loads the picture; cropToFile later reads the view's current
 * crop and, for the precise crop, passes it through cutOut. cutOut asks Samcut for an outline as
 * SVG, fills its paths into a mask the size of the picture and keeps the picture's pixels only
 * inside that mask.
 */
package cropui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.caverock.androidsvg.SVGHelper;
import com.lansatro.fingerpaint.R;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.annotation.Nullable;

import ru.prinoto.stickman.editor2.fingerpaint.commands.ICommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.PathCommand;
import ru.prinoto.stickman.editor2.vector.kurwa.samcut.Samcut;

/**
 * First step of the crop screen: the picture ("pic_uri", or the first of "pic_uri_multi") under a
 * crop window. The simple crop keeps the window; the precise crop also cuts the object inside
 * the window out of its background.
 */
public class CropFragment extends Fragment {

    private static final String TAG = "CropFragment";

    private CropImageView mCropView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rectangle_cut, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        mCropView = view.findViewById(R.id.rect_crop_view);
        Bundle args = requireArguments();
        String picture = args.getString("pic_uri");
        // A single picture under "pic_uri" comes first; from the multi list only the first entry
        // is shown here.
        if (picture == null) {
            String[] multi = args.getStringArray("pic_uri_multi");
            picture = multi != null && multi.length > 0 ? multi[0] : null;
        }
        // Without any picture the method returns early and nothing is loaded into the crop view.
        if (picture == null) {
            return;
        }
        // A leading slash marks an absolute file path, decoded on the calling thread; anything
        // else is parsed as a URI and loaded by the crop view asynchronously.
        if (picture.startsWith("/")) {
            mCropView.setImageBitmap(BitmapFactory.decodeFile(picture));
        } else {
            mCropView.setImageUriAsync(Uri.parse(picture));
        }
    }

    /**
     * The cropped picture written as a PNG to the cache directory, or null while no picture is
     * shown.
     */
    @Nullable
    public String cropToFile(boolean precise) throws IOException {
        Bitmap cropped = mCropView.getCroppedImage();
        if (cropped == null) {
            return null;
        }
        if (precise) {
            cropped = cutOut(cropped);
        }
        // The current time in milliseconds gives each crop its own file name, such as
        // crop_<millis>.png.
        File out = new File(requireContext().getCacheDir(), "crop_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            cropped.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        return out.getAbsolutePath();
    }

    /**
     * Leaves only the object found inside the picture; the picture stays whole when no outline
     * is found.
     */
    public static Bitmap cutOut(Bitmap src) {
        try {
            // The search box spans the whole picture, from (0, 0) to (width - 1, height - 1), so
            // Samcut may find the outline anywhere in the crop.
            String svg = Samcut.cut(src, new Point(0, 0), new Point(src.getWidth() - 1, src.getHeight() - 1));
            // The mask matches the picture's size so mask pixels and picture pixels line up when
            // they are combined.
            Bitmap mask = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mask);
            Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
            fill.setStyle(Paint.Style.FILL);
            boolean any = false;
            for (ICommand command : SVGHelper.readCommandsFromString(svg).mList) {
                if (command instanceof PathCommand) {
                    PathCommand pc = (PathCommand) command;
                    canvas.drawPath(pc.mBezierCurve.updatePath(true), fill);
                    any = true;
                }
            }
            // An SVG without any path gives no mask, so the picture is returned unchanged rather
            // than as a fully transparent bitmap.
            if (!any) {
                return src;
            }
            Paint in = new Paint();
            // SRC_IN keeps each picture pixel only where the filled outline is already opaque;
            // everywhere else the result is transparent, so the background drops out, and the
            // anti-aliased fill leaves soft edges.
            in.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(src, 0, 0, in);
            return mask;
        } catch (Exception e) {
            // Any failure while tracing or parsing the outline falls back to the uncut picture, so
            // the crop still completes.
            Log.w(TAG, "no outline found", e);
            return src;
        }
    }
}
