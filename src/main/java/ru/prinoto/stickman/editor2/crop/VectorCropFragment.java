/*
 * Fragment for cropping a picture along a free-form Bezier outline. On view creation it clears the
 * global command and state singletons, puts a centred rectangle curve into the Bezier tool for
 * editing, and loads the picture from "pic_uri" into the picture mover view. onCrop reads the
 * current tool's command and refuses outlines with fewer than three points. It then draws the
 * picture into a bitmap sized to the outline's bounds and erases everything outside the outline.
 * The bitmap is returned together with a copy of the curve shifted to the bitmap's origin. This
 * flow relies on the current tool still being the one set up in resetVectorCommand.
 */
package ru.prinoto.stickman.editor2.crop;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.fingerpaint.R;

import java.io.IOException;

import javax.annotation.Nullable;

import ru.prinoto.stickman.editor2.DrawingSurface;
import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.tools.BezierTool;
import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;
import ru.prinoto.stickman.editor2.tools.shapes.BoundingBox;
import ru.prinoto.stickman.editor2.vector.CommandsManager;
import ru.prinoto.stickman.editor2.vector.State;
import ru.prinoto.stickman.editor2.widget2.PictureMoverView;

public class VectorCropFragment extends Fragment {

    private DrawingSurface mVectorSurface;
    public PictureMoverView mPictureMovingView;



    public void onCrop(Predicate<CropResult> onFinish) {
        // The command is read from the current tool, and resetVectorCommand hands that tool the
        // rectangle command.
        BezierCommand com = ToolsManager.getCurrentTool().mCommand;

        // With fewer than three points the user only sees a toast, and onFinish is never called.
        if (com.mCurve.mPoints.size() < 3) {
            Toast.makeText(getActivity(), R.string.add_more_points, Toast.LENGTH_SHORT).show();
            return;
        }

        onFinish.apply(doCrop());
    }

    private CropResult doCrop() {
        // cropping
        BezierCommand com = ToolsManager.getCurrentTool().mCommand;
        // For a plain BezierCommand this uses the curve's own isTrivial and throws
        // IllegalArgumentException when it is true.
        Preconditions.checkArgument(!com.isTrivial()); // not suppose to happen


        BoundingBox bb = com.mCurve.getBoundingBox();
        // The RectF returned by update supplies the translation for the path and the picture,
        // while the first bounding-box point supplies the shift for the returned curve.
        RectF realBB = bb.update();

        // there must be at least one point
        PointF offset = new PointF(bb.points()[0].x, bb.points()[0].y);

        // Width and height are truncated to int, so bounds of 200.7 by 100.2 give a 200 by 100
        // bitmap; a size that truncates to zero makes createBitmap throw.
        Bitmap outBitmap = Bitmap.createBitmap((int)bb.getWidth(),
                (int)bb.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas cropCanvas = new Canvas(outBitmap);

        // paint the pit
        int sl = cropCanvas.saveLayer(0, 0, outBitmap.getWidth(), outBitmap.getHeight(), null, Canvas.ALL_SAVE_FLAG);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Path newPath = new Path(com.mCurve.getPath());
        Matrix m = new Matrix();
        // Translating by minus left and top moves the outline's top-left corner to the bitmap
        // origin: with bounds at left 300 and top 500, a point at (350,520) lands on (50,20).
        m.setTranslate(-realBB.left, -realBB.top);
        newPath.transform(m);
        // The picture's matrix gets the same shift so it stays aligned with the outline, and the
        // shift remains in the view's matrix after the crop.
        mPictureMovingView.mMatrix.postTranslate(-realBB.left, -realBB.top);
        mPictureMovingView.onDraw(cropCanvas);

        paint.setStyle(Paint.Style.FILL);
        // A CLEAR fill using an inverse winding path erases every pixel outside the outline,
        // leaving only the picture inside it.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        newPath.setFillType(Path.FillType.INVERSE_WINDING);

        cropCanvas.drawPath(newPath, paint);
        paint.setXfermode(null);

        // Restoring the saved layer composites the erased result onto outBitmap.
        cropCanvas.restoreToCount(sl);

        //clean up
        mVectorSurface.mAdditMat = null;
        // This resets the fill type only on the local path copy, not on the command's curve.
        newPath.setFillType(Path.FillType.WINDING);

        // The curve is copied so the live command's outline does not move, and the copy is shifted
        // into bitmap coordinates.
        BezierCurve newRoot = com.mCurve.copy();
        newRoot.shiftBy(-offset.x, -offset.y);

        return new CropResult(outBitmap, newRoot, 0, 0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vector_cut, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        mVectorSurface = view.findViewById(R.id.surface);
        mPictureMovingView = view.findViewById(R.id.picture_moving);

        // The global command manager and state stack are reset, so the crop screen starts with no
        // earlier commands.
        CommandsManager.sInstance.init();
        State.sInstance.initPureStack();
        resetVectorCommand();
        // Canvas moving, multitouch and the background are turned off, so the surface shows only
        // the outline over the picture view.
        mVectorSurface.mMovingCanvas = false;
        mVectorSurface.mNoMultitouch = true;
        mVectorSurface.mDrawBackground = false;
        mVectorSurface.invalidate();
        mVectorSurface.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        Uri uri = Uri.parse(getArguments().getString("pic_uri"));

        Bitmap bmp = null;
        try {
            // The picture is loaded at a size bounded by the screen dimensions. On IOException or
            // a null bitmap a toast is shown, the method returns early, and the mover view stays
            // empty.
            bmp = BitmapUtils.getReasonableBitmap(uri, ScrProps.screenWidth, ScrProps.screenHeight, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (bmp == null) {
            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
            return;
        }
        mPictureMovingView.setImageBitmap(bmp);
    }

    public void resetVectorCommand() {
        CommandsManager.sInstance.clear();
        // The cast depends on setTool returning a BezierTool when asked for BEZIER.
        BezierTool tool = (BezierTool)ToolsManager.setTool(ToolsManager.TOOL.BEZIER);

        float wPadding = ScrProps.screenWidth / 4;
        float hPadding = ScrProps.screenHeight / 4;

        // The rectangle covers a quarter of the screen in each dimension and is centred: on a 1080
        // by 1920 screen the arguments are 405, 720, 270 and 480.
        BezierCurve bc = BezierCurve.makeRectangle(
                ScrProps.screenWidth / 2 - wPadding / 2.0f,
                ScrProps.screenHeight / 2 - hPadding / 2.0f,
                wPadding,
                hPadding);

        // A transparent fill with a bright blue stroke of width 10 shows only the outline over the
        // picture.
        bc.mFillColor = getResources().getColor(R.color.sb__transparent);
        bc.mStrokeColor = getResources().getColor(R.color.bright_blue);
        bc.mStrokeWidth = 10;


        BezierCommand com = new BezierCommand(bc);
        // The command is committed to the manager first and then opened for editing, which puts it
        // where onCrop later reads the tool's command.
        CommandsManager.sInstance.commitCommand(com);
        tool.startEditCommand(com);

        // These flags turn on curve catching, moving and closing in the Bezier tool.
        tool.mAllowCatchingCurves = true;
        tool.mAllowMoving = true;
        tool.mAllowClosing = true;
    }
}
