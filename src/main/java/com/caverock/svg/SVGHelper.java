/*
 * Converts a parsed SVG document into editor commands for two editors. The vector path returns a
 * stack of Bezier curve commands plus a background colour, and the finger-paint path returns a
 * queue of path, erase and bitmap commands. Both parse the SVG first and walk the root's child
 * list in document order, skipping child types they do not handle. Each path's outline is rebuilt
 * as a BezierCurve by BezierPathConverter, which receives the path's segments as PathInterface
 * callbacks. Colours are packed as ARGB ints, with the SVG opacity placed in the top byte.
 */
package com.caverock.svg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Pair;

import com.lansatro.commons.utils.GeneralMatrixUtils;

import java.io.FileInputStream;
import java.io.InputStream;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.fingerpaint.FingerPaint;
import ru.prinoto.stickman.editor2.fingerpaint.commands.AbstractBitmapCommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.BitmapCommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.CachedBitmapCommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.CommandsQueue;
import ru.prinoto.stickman.editor2.fingerpaint.commands.EraseCommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.PathCommand;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;
import ru.prinoto.stickman.editor2.vector.CommandStack;

public class SVGHelper {

    /**
     * Document-level settings found during vector conversion; bgFill starts fully transparent and
     * stays so unless a "background" path is found.
     */
    public static class Properties {
        public int bgFill = 0x00000000;
    }

    /** vector**/

    public static Pair<CommandStack, Properties> readVectorCommandsFromString(String svg) throws Exception {
        return convertToVectorCommands(SVG.getFromString(svg));
    }

    /**
     * Only the root's direct children are walked, and elements inside them are not visited. Each
     * path here must have fill and stroke given as SVG.Colour and a non-null opacity and stroke
     * width, or the cast or unboxing fails.
     */
    private static Pair<CommandStack, Properties> convertToVectorCommands(SVG svg) {
        Properties props = new Properties();
        CommandStack commandStack = new CommandStack();

        for (SVG.SvgObject o : svg.getRootElement().getChildren()) {
            if (o instanceof SVG.Path) {
                SVG.Path path = (SVG.Path) o;

                int fillColor = ((SVG.Colour) path.style.fill).colour;
                // Opacity in 0..1 is scaled to a byte and truncated, e.g. 0.5 gives 127.5, then
                // 127 (0x7f); the mask keeps only the low eight bits.
                int fillOpacity = (int) (path.style.fillOpacity * 255f) & 0xff;
                int strokeColor = ((SVG.Colour) path.style.stroke).colour;
                int strokeOpacity = (int) (path.style.strokeOpacity * 255f) & 0xff;


                // The "background" path is never drawn; its fill is forced fully opaque and its
                // fill opacity is ignored.
                if ("background".equals(path.id)) {
                    props.bgFill = fillColor | (0xff << 24);
                    continue;
                }


                BezierPathConverter bpc = new BezierPathConverter(path.d);
                BezierCurve curve = bpc.mCurve;

                // The alpha is ORed over the parsed colour without first clearing that colour's
                // own top byte.
                curve.mFillColor =  fillColor | (fillOpacity<<24) ;
                curve.mStrokeColor = strokeColor | (strokeOpacity<<24) ;

                curve.mStrokeWidth = path.style.strokeWidth.floatValue();

                // A curve whose fill and stroke opacity are both zero is dropped before its path
                // is built or a command is made.
                if (curve.getFillOpacity() == 0 && curve.getStrokeOpacity() == 0) {
                    continue;
                }

                curve.updatePath(true);
                commandStack.add(new BezierCommand(curve));
            }
        }

        return new Pair<>(commandStack, props);
    }

    /**
     * Collects path segments into mCurve, with each moveTo or cubicTo endpoint becoming a
     * BezierPoint. Only moveTo, cubicTo and close add to the curve; the other segment kinds throw.
     */
    private static class BezierPathConverter implements SVG.PathInterface {
        public BezierCurve mCurve = new BezierCurve();

        public BezierPathConverter(SVG.PathDefinition d) {
            // A path with no definition leaves mCurve with no points.
            if (d == null) {
                return;
            }
            d.enumeratePath(this);
        }

        @Override
        public void moveTo(float x, float y) {
            mCurve.addPoints(new BezierPoint(x, y));
        }

        @Override
        public void lineTo(float x, float y) {
            throw new RuntimeException();
        }

        @Override
        public void cubicTo(float x1, float y1, float x2, float y2, float x, float y) {
            // The first control point belongs to the previous point, so a moveTo must come first.
            // For "M0 0 C1 1 2 2 3 3", point (0,0) gets control2 (1,1), and new point (3,3) gets
            // control1 (2,2).
            mCurve.getLastPoint().mControl2.set(x1, y1);
            BezierPoint point = new BezierPoint(x, y);
            point.mControl1.set(x2, y2);
            mCurve.addPoints(point);
        }

        @Override
        public void quadTo(float x1, float y1, float x2, float y2) {
            throw new RuntimeException();
        }

        @Override
        public void arcTo(float rx, float ry, float xAxisRotation, boolean largeArcFlag, boolean sweepFlag, float x, float y) {
            throw new RuntimeException();
        }

        @Override
        public void close() {
            // Marks the whole curve closed, whichever sub-path the close belongs to.
            mCurve.setClosed(true);
        }
    }

    /** /vector**/

    /** fingerpaint **/

    public static CommandsQueue readCommandsFromString(String svg) throws Exception {
        return convertToCommands(SVG.getFromString(svg));
    }

    public static CommandsQueue readCommandsFromStream(InputStream is) throws Exception {
        return convertToCommands(SVG.getFromInputStream(is));
    }

    /**
     * The stream is closed once parsing ends, including when parsing throws.
     */
    public static CommandsQueue readCommandsFromPath(String path) throws Exception {
        try (InputStream is = new FileInputStream(path)) {
            return convertToCommands(SVG.getFromInputStream(is));
        }
    }

    /**
     * Each path becomes an EraseCommand or a PathCommand and each image becomes a bitmap command,
     * in document order.
     */
    private static CommandsQueue convertToCommands(@Nonnull SVG svg) {
        CommandsQueue commandsQueue = new CommandsQueue();

        for (SVG.SvgObject o : svg.getRootElement().getChildren()) {
           if (o instanceof SVG.Path) {
               SVG.Path path = (SVG.Path) o;
               // For an eraser only the stroke width is used, and it is read before the null-style
               // fallback below, so an eraser path needs a style with a stroke width.
               boolean isEraser = "eraser".equals(path.id);

               BezierPathConverter bpc = new BezierPathConverter(path.d);
               BezierCurve curve = bpc.mCurve;

               if (isEraser) {
                   curve.mStrokeWidth = path.style.strokeWidth.floatValue();
                   commandsQueue.add(new EraseCommand(curve));
                   continue;
               }

               // A missing style is replaced with the default, and each missing property then gets
               // its own fallback below.
               if (path.style == null) {
                   path.style = SVG.Style.getDefaultStyle();
               }

               int fillColor = (path.style.fill == null ? 0xff000000 : ((SVG.Colour) path.style.fill).colour);
               int fillOpacity = (path.style.fillOpacity == null ? 0xff : ((int) (path.style.fillOpacity * 255f)) & 0xff);
               int strokeColor = (path.style.stroke == null ? 0xff00ff00 : ((SVG.Colour) path.style.stroke).colour);
               int strokeOpacity = (path.style.strokeOpacity == null ? 0xff : ((int) (path.style.strokeOpacity * 255f)) & 0xff);

               // The colour is cut to RGB before the opacity alpha is added, e.g. 0xff112233 with
               // opacity 0.5 becomes 0x7f112233.
               curve.mFillColor =  fillColor & 0xffffff | (fillOpacity<<24) ;
               curve.mStrokeColor = strokeColor & 0xffffff | (strokeOpacity<<24) ;


               // Any nonzero fill opacity draws the path filled; otherwise it is drawn as a brush
               // stroke.
               FingerPaint.DRAW_MODE mode = fillOpacity != 0 ?  FingerPaint.DRAW_MODE.FILL : FingerPaint.DRAW_MODE.BRUSH;
               curve.mStrokeWidth = (path.style.strokeWidth == null ? 2f : path.style.strokeWidth.floatValue());

               PathCommand pathCommand = new PathCommand(curve, mode);
               // Only the two-value offset taken from the path's transform reaches the command; no
               // other part of that transform is passed on.
               float[] off = GeneralMatrixUtils.getOffset(path.transform);
               pathCommand.offset(off[0], off[1]);
               commandsQueue.add(pathCommand);
           } else if (o instanceof SVG.Image) {
               SVG.Image image = (SVG.Image) o;

               AbstractBitmapCommand c;

               // The href must be an inline base64 PNG or a dbid reference, with the prefix
               // stripped. Anything else throws and aborts the whole conversion.
               if (image.href.startsWith("data:image/png;base64,")) {
                   Bitmap res = decodeBitmap(image.href.replace("data:image/png;base64,", ""));
                   c = new BitmapCommand(res);
               } else if (image.href.startsWith("data:image/png;dbid,")) {
                   String dbid = image.href.replace("data:image/png;dbid,", "");
                   c = new CachedBitmapCommand(dbid);
               } else throw new RuntimeException("malformed href");

               // The image's transform is copied into the command's own matrix.
               c.mTransform.set(image.transform);

               commandsQueue.add(c);
           }
        }
        return commandsQueue;
    }

    public static Bitmap decodeBitmap(String encodedBitmap) {
        // Base64.decode throws IllegalArgumentException on bad base64, and BitmapFactory returns
        // null for bytes it cannot decode as an image.
        byte[] b = Base64.decode(encodedBitmap, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    /** /fingerpaint**/

}
