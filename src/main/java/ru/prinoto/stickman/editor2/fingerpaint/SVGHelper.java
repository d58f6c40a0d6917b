/*
 * Parses SVG text or files with AndroidSVG and turns the direct children of the root element into
 * editor drawing commands. Each path's outline is walked by BezierPathConverter, which builds a
 * BezierCurve from move, cubic and close segments. Colours combine the style's RGB with its
 * opacity scaled to 0–255 in the top byte. The deprecated readers fill a CommandsQueue with path,
 * erase and bitmap commands. readVectorCommandsFromString fills a CommandStack with BezierCommands
 * and returns the background fill in Properties.
 */
package ru.prinoto.stickman.editor2.fingerpaint;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Pair;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVG.Colour;
import com.caverock.androidsvg.SVG.Image;
import com.caverock.androidsvg.SVG.Path;
import com.caverock.androidsvg.SVG.PathDefinition;
import com.caverock.androidsvg.SVG.SvgObject;

import java.io.FileInputStream;
import java.io.InputStream;

import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.fingerpaint.FingerPaint.DRAW_MODE;
import ru.prinoto.stickman.editor2.fingerpaint.commands.BitmapCommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.CommandsQueue;
import ru.prinoto.stickman.editor2.fingerpaint.commands.EraseCommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.PathCommand;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;
import ru.prinoto.stickman.editor2.vector.CommandStack;

public class SVGHelper {

    /**
     * Receives segments from PathDefinition.enumeratePath and appends points to mCurve. cubicTo
     * reads the last point, so a moveTo must come first.
     */
    private static class BezierPathConverter implements SVG.PathInterface {

        public BezierCurve mCurve = new BezierCurve();

        public BezierPathConverter(PathDefinition pathDef) {
            // A path without outline data leaves mCurve as an empty curve instead of failing.
            if (pathDef == null) {
                return;
            }
            pathDef.enumeratePath(this);
        }

        @Override
        public void arcTo(float arg0, float arg1, float arg2, boolean arg3, boolean arg4, float arg5, float arg6) {
            // Arc, straight-line (lineTo) and quadratic (quadTo) segments have no conversion here,
            // so any one of them throws a RuntimeException and aborts the read of the whole
            // document.
            throw new RuntimeException();
        }

        @Override
        public void close() {
            mCurve.setClosed(true);
        }

        @Override
        public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
            BezierPoint last = mCurve.getLastPoint();
            // The first cubic control belongs to the segment's start, so it becomes the previous
            // point's outgoing control. The second control becomes the incoming control of the new
            // end point.
            last.mControl2.set(x1,y1);
            BezierPoint newP = new BezierPoint(x3, y3);
            newP.mControl1.set(x2, y2);
            mCurve.addPoints(newP);
        }

        @Override
        public void lineTo(float arg0, float arg1) {
            throw new RuntimeException();
        }

        @Override
        public void moveTo(float x, float y) {
            mCurve.addPoints(new BezierPoint(x, y));
        }

        @Override
        public void quadTo(float arg0, float arg1, float arg2, float arg3) {
            throw new RuntimeException();
        }
    }

    @Deprecated
    private static CommandsQueue convertToCommands(SVG svg) {
        CommandsQueue result = new CommandsQueue();
        for (SvgObject o : svg.getRootElement().getChildren()) {
            if (o instanceof Path) {
                SVG.Path p = (Path) o;
                boolean isEraser = "eraser".equals(p.id);
                BezierCurve curve = new BezierPathConverter(p.d).mCurve;

                if (isEraser) {
                    curve.mStrokeWidth = p.style.strokeWidth.floatValue();
                    result.add(new EraseCommand(curve));
                } else {
                    // Opacity 0..1 is scaled to 0..255 and shifted into the alpha byte. For
                    // example, fillOpacity 0.5 gives (int)127.5 = 127 = 0x7F, so fill 0xFF0000
                    // becomes 0x7FFF0000. The casts require fill and stroke to be plain colours.
                    curve.mFillColor = ((Colour) p.style.fill).colour | ((int) (p.style.fillOpacity * 0xFF) & 0xFF) << 24;
                    curve.mStrokeColor = ((Colour) p.style.stroke).colour | ((int) (p.style.strokeOpacity * 0xFF) & 0xFF) << 24;

                    DRAW_MODE mode;
                    // Both colours non-zero gives SQUARE, only a fill gives FILL, and anything
                    // else gives BRUSH. A fully transparent black value is 0, so it counts as
                    // absent.
                    if (curve.mFillColor != 0 && curve.mStrokeColor != 0) {
                        mode = DRAW_MODE.SQUARE;
                    } else if (curve.mFillColor != 0) {
                        mode = DRAW_MODE.FILL;
                    } else {
                        mode = DRAW_MODE.BRUSH;
                    }

                    curve.mStrokeWidth = p.style.strokeWidth.floatValue();
                    result.add(new PathCommand(curve, mode));
                }
            }
            else if (o instanceof Image) {
                Image img = (Image) o;
                // Only PNG data URIs are used; images with any other href are ignored. The prefix
                // is removed, the rest is Base64-decoded, and the image's transform is copied into
                // the command.
                if (img.href.startsWith("data:image/png;base64,")) {
                    Bitmap bm = decodeBitmap(img.href.replace("data:image/png;base64,", ""));
                    BitmapCommand bitmapCommand = new BitmapCommand(bm);
                    bitmapCommand.mTransform.set(img.transform);
                    result.add(bitmapCommand);
                }
            }

        }
        return result;
    }

    /**
     * A path with id "background" is not drawn; it only supplies props.bgFill. Other paths become
     * BezierCommands only when fill or stroke opacity is non-zero, so fully invisible paths are
     * dropped. Images are ignored here.
     */
    private static Pair<CommandStack, Properties> convertToVectorCommands(SVG svg) {
        Properties props = new Properties();

        CommandStack stack = new CommandStack();
        for (SvgObject o : svg.getRootElement().getChildren()) {
            if (o instanceof Path) {
                Path p = (Path) o;
                int fillColor = ((Colour) p.style.fill).colour;
                int fillOpacity = ((int) (p.style.fillOpacity * 0xFF) & 0xFF);
                int strokeColor = ((Colour) p.style.stroke).colour;
                int strokeOpacity = ((int) (p.style.strokeOpacity * 0xFF) & 0xFF);

                if ("background".equals(p.id)) {
                    // ORing in 0xFF000000 makes the background opaque whatever its fill-opacity
                    // was.
                    props.bgFill = 0xFF000000 | fillColor;
                } else {
                    BezierCurve curve = new BezierPathConverter(p.d).mCurve;

                    curve.mFillColor = fillColor | fillOpacity << 24;
                    curve.mStrokeColor = strokeOpacity << 24 | strokeColor;
                    curve.mStrokeWidth = p.style.strokeWidth.floatValue();

                    if (curve.getFillOpacity() != 0 || curve.getStrokeOpacity() != 0) {
                        curve.updatePath(true);
                        stack.add(new BezierCommand(curve));
                    }
                }
            }
        }

        return new Pair<CommandStack, Properties>(stack, props);
    }

    @Deprecated
    public static CommandsQueue readCommandsFromPath(String svgFile) throws Exception {
        FileInputStream fis = new FileInputStream(svgFile);
        try {
            // The file stream is closed in the finally block even when parsing throws.
            SVG svg = SVG.getFromInputStream(fis);

            return convertToCommands(svg);
        } finally {
            fis.close();
        }
    }

    @Deprecated
    public static CommandsQueue readCommandsFromStream(InputStream is) throws Exception {
        // The caller's stream is left open; the caller owns it.
        SVG svg = SVG.getFromInputStream(is);
        return convertToCommands(svg);
    }

    @Deprecated
    public static CommandsQueue readCommandsFromString(String s) throws Exception {
        SVG svg = SVG.getFromString(s);
        return convertToCommands(svg);
    }

    /**
     * Document-level data returned alongside the commands. bgFill stays 0 when there is no
     * background path.
     */
    public static class Properties {
        public int bgFill = 0;
    }

    public static Pair<CommandStack, Properties> readVectorCommandsFromString(String s) throws Exception {
        SVG svg = SVG.getFromString(s);
        return convertToVectorCommands(svg);
    }

    public static Bitmap decodeBitmap(String base64) {
        // Base64.decode throws IllegalArgumentException on malformed input. BitmapFactory returns
        // null for bytes it cannot decode.
        byte[] decoded = Base64.decode(base64, Base64.DEFAULT);
        Bitmap bm = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
        return bm;
    }
}
