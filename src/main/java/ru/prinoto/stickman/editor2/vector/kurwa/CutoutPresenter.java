/*
 * Cuts a region out of a bitmap in two ways. doCut reads the two end points of an editable cut
 * line and runs Samcut on a background thread. It turns the returned SVG into a curve by taking
 * its widest path and shows that curve through the Bezier tool. cutByCurve instead fills the
 * Bezier tool's current curve in black and draws it into a mask through the drawer. It then keeps
 * only the source pixels under that mask before cropping. mCutLine and mResultCurve are the state
 * that the show methods hand to the tool.
 */
package ru.prinoto.stickman.editor2.vector.kurwa;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.caverock.androidsvg.SVGHelper;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Ordering;
import com.lansatro.commons.utils.BitmapCropper;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Objects;

import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.PathCommand;
import ru.prinoto.stickman.editor2.tools.BezierTool;
import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;
import ru.prinoto.stickman.editor2.vector.kurwa.samcut.Samcut;

/**
 * Handles Cut action
 */
public class CutoutPresenter {

    private static final String TAG = "CutoutPresenter";

    public Bitmap mSourceImage;
    BezierCurve mResultCurve;
    /**
     * Built once per presenter; every showCutLine call passes this same curve object to a new
     * command.
     */
    BezierCurve mCutLine = makeCutLine();
    private final KurwaDrawer mKurwaDrawer;

    public CutoutPresenter(KurwaDrawer kurwaDrawer) {
        mKurwaDrawer = kurwaDrawer;
    }

    public void showCutLine() {
        BezierTool tool = ToolsManager.setBezierTool();
        BezierCommand cmd = new BezierCommand(mCutLine);
        tool.setCommand(cmd);
    }

    public void showResultCurve() {
        if (mResultCurve == null)
            return;
        ToolsManager.setBezierTool().setCommand(new BezierCommand(mResultCurve));
    }

    public boolean hasResultCurve() {
        return mResultCurve != null;
    }

    private BezierCurve makeCutLine() {
        BezierCurve bc = BezierCurve.makeLine(160, 170, 460, 420);
        bc.mFillColor = Color.TRANSPARENT;
        bc.mStrokeColor = Color.MAGENTA;
        bc.mStrokeWidth = 10f;
        // Same default line as the command presenter's reset, but marked closed.
        bc.setClosed(true);
        return bc;
    }

    /**
     * Takes the first two curve points truncated to ints, so (160.7, 170.2) becomes (160, 170);
     * fewer than two points makes List.get throw.
     */
    public Point[] getCutPoints() {
        List<BezierPoint> pts = mCutLine.mPoints;
        return new Point[]{new Point((int)pts.get(0).x, (int)pts.get(0).y),
                new Point((int)pts.get(1).x, (int)pts.get(1).y)};
    }

    /**
     * Cuts the bitmap along the cut line on a background thread and shows the resulting curve.
     */
    public Single<BezierCurve> doCut(Bitmap bmp) {

        // Points are read when doCut is called, not when the Single is subscribed, so later moves
        // of the cut line do not change this cut.
        Point[] pt = getCutPoints();
        Log.d(TAG, "Cutting at point: " + pt[0] + " : " + pt[1] );

        // Nothing runs until subscribed. The cut, the parsing and doOnSuccess all run on the io
        // scheduler, before any observeOn a caller adds. The result is applied on the main thread.
        return Single.fromCallable(() -> Samcut.cut(bmp, pt[0], pt[1]))
                .map((s) -> svgToCurve(s))
                .doOnSuccess((curve) -> new Handler(Looper.getMainLooper()).post(() -> {
                    // Stored even when it is not shown, so showResultCurve can show it later.
                    mResultCurve = curve;
                    // The curve is shown only if the Bezier tool is still current when the cut
                    // finishes.
                    if (!(ToolsManager.getCurrentTool() instanceof BezierTool))
                        return;
                    BezierTool tool = (BezierTool) ToolsManager.getCurrentTool();
                    BezierCommand cmd = new BezierCommand(mResultCurve);
                    tool.setCommand(cmd);
                }))
                .subscribeOn(Schedulers.io());
    }

    /**
     * Takes the widest path of the SVG as the result curve.
     */
    private BezierCurve svgToCurve(String svg) throws Exception {
        // Every SVG command is cast to PathCommand; a command of another type fails the cast and
        // errors the Single.
        List<PathCommand> list  = FluentIterable.from(SVGHelper.readCommandsFromString(svg).mList)
                                        .transform(cmd -> (PathCommand) cmd)
                                        .toList();
        // Compares bounding-box widths; an empty list makes max throw, which also errors the
        // Single.
        PathCommand maxCmd = Ordering.from((PathCommand object, PathCommand other) -> Float.compare(object.boundingBox().width(), other.boundingBox().width()))
                                        .max(list);
        // The widest path's own curve is reused, rebuilt, filled black and set to even-odd, so
        // overlapping inner loops become holes.
        BezierCurve curve = maxCmd.mBezierCurve;
        curve.updatePath(true);
        curve.mFillColor = Color.BLACK;
        curve.getPath().setFillType(Path.FillType.EVEN_ODD);
        return curve;
    }


    /**
     * Обрезка по созданной в BezierTool кривой
     */
    BitmapCropper.Crop cutByCurve(Bitmap bm) {

        // requireNonNull throws if the Bezier tool holds no command when the crop starts.
        BezierTool tool = ToolsManager.setBezierTool();
        BezierCurve curve = Objects.requireNonNull(tool.mCommand).mCurve;
        // Black fill, zero stroke and hidden controls make the drawn mask the curve's filled area
        // alone; these changes remain on the tool's curve afterwards.
        curve.mFillColor = Color.BLACK;
        curve.mStrokeWidth = 0f;
        tool.mDrawControls = false;

        // The mask matches the source size, and the drawer renders the current tool, which is the
        // Bezier tool just set.
        Bitmap mask = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mask);
        mKurwaDrawer.drawCurrentTool(canvas);

        return cutByMask(bm, mask);
    }


    private BitmapCropper.Crop cutByMask(Bitmap sourceBg, Bitmap mask) {

        Bitmap temp = Bitmap.createBitmap(sourceBg.getWidth(), sourceBg.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas comboImage = new Canvas(temp);

        Paint xfermodePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_IN keeps the source drawn first and multiplies its alpha by the mask's alpha, so
        // every pixel outside the curve becomes transparent.
        xfermodePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        comboImage.drawBitmap(sourceBg, 0, 0, null);
        comboImage.drawBitmap(mask, 0f, 0f, xfermodePaint);

        // An absent crop result throws instead of returning.
        Optional<BitmapCropper.Crop> res = BitmapCropper.crop(temp, 0);
        if (!res.isPresent()) {
            throw new RuntimeException("crop is empty");
        }

        return res.get();
    }


}
