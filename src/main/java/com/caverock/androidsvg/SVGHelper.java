/*
 * Turns a parsed SVG document into the editor's drawing commands, reading only the direct children
 * of the root element. Each path's move and cubic segments are replayed through
 * BezierPathConverter into a BezierCurve, and the path's style sets its colours and stroke width.
 * convertToCommands builds a CommandsQueue of path, erase and bitmap commands, while
 * convertToVectorCommands builds a CommandStack of bezier commands plus a background colour. The
 * public read methods only parse the SVG and hand it to one of these two converters.
 */
package com.caverock.androidsvg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Pair;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.fingerpaint.FingerPaint;
import ru.prinoto.stickman.editor2.fingerpaint.commands.AbstractBitmapCommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.BitmapCommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.CommandsQueue;
import ru.prinoto.stickman.editor2.fingerpaint.commands.EraseCommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.PathCommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.StoredBitmapCommand;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;
import ru.prinoto.stickman.editor2.vector.CommandStack;

/**
 * Reads drawings from SVG into drawing commands.
 */
public class SVGHelper {

    /**
     * Builds a bezier curve from a path made of move and cubic segments only.
     */
    private static class BezierPathConverter implements SVG.PathInterface {

        /**
         * Filled by the constructor's path walk; callers read it right after construction.
         */
        public BezierCurve mCurve = new BezierCurve();

        /**
         * A null path definition leaves the curve empty, with no points.
         */
        public BezierPathConverter(SVG.PathDefinition pathDef) {
            if (pathDef == null)
                return;

            pathDef.enumeratePath(this);
        }

        /**
         * Each move starts a point with no control handles set.
         */
        @Override
        public void moveTo(float x, float y) {
            BezierPoint point = new BezierPoint(x, y);
            mCurve.addPoints(point);
        }

        /**
         * Only move and cubic segments are accepted; lines, quadratics and arcs abort the
         * conversion with an unchecked exception.
         */
        @Override
        public void lineTo(float x, float y) {
            throw new RuntimeException();
        }

        /**
         * The first control handle of the segment belongs to the previous point as its outgoing
         * handle, and the second is the new end point's incoming handle; a cubic before any move
         * has no previous point to attach to.
         */
        @Override
        public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
            mCurve.getLastPoint().mControl2.set(x1, y1);
            BezierPoint point = new BezierPoint(x3, y3);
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
            this.mCurve.setClosed(true);
        }
    }


    /**
     * Only direct Path children count, and their fill and stroke are cast to SVG.Colour, so a path
     * whose paint is not a plain colour fails with a ClassCastException.
     */
    private static Pair<CommandStack,Properties> convertToVectorCommands(SVG svg) {
        List<SVG.SvgObject> objects = svg.getRootElement().getChildren();
        CommandStack stack = new CommandStack();
        Properties props = new Properties();

        for (SVG.SvgObject o : objects) {
            if (!(o instanceof SVG.Path)) {
                continue;
            }

            SVG.Path path_ = (SVG.Path) o;
            int fill = ((SVG.Colour) path_.style.fill).colour;
            // Opacity 0..1 is scaled to an alpha byte, e.g. 0.5 gives 127 (0x7f) and 1.0 gives
            // 255.
            int fillOpacity = ((int) (255 * path_.style.fillOpacity)) & 0xff;
            int stroke = ((SVG.Colour) path_.style.stroke).colour;
            int strokeOpacity = ((int) (255 * path_.style.strokeOpacity)) & 0xff;

            // A path with id "background" only supplies the canvas colour, forced fully opaque,
            // and is never drawn as a curve.
            if ("background".equals(path_.id)) {
                props.bgFill = (0xff << 24) | fill;
                continue;
            }

            BezierCurve curve = new BezierPathConverter(path_.d).mCurve;
            // The alpha byte is ORed straight into the parsed colour value here, with no mask.
            curve.mFillColor = (fillOpacity << 24) | fill;
            curve.mStrokeColor = (strokeOpacity << 24) | stroke;
            curve.mStrokeWidth = path_.style.strokeWidth.floatValue();

            // fully invisible curves are skipped
            if (curve.getFillOpacity() == 0 && curve.getStrokeOpacity() == 0) {
                continue;
            }

            // Called after colours and width are set and before the curve is wrapped in a command.
            curve.updatePath(true);

            BezierCommand command = new BezierCommand(curve);
            stack.add(command);
        }

        return new Pair<>(stack, props);

    }

    /**
     * Document-level settings taken from the SVG; bgFill stays 0 when no "background" path exists.
     */
    public static class Properties {
        public int bgFill = 0;//fully transparent

    }


    /**
     * Direct Path and Image children of the root become commands in document order; any other
     * element type is ignored.
     */
    private static CommandsQueue convertToCommands(@Nonnull SVG svg) {
        List<SVG.SvgObject> objects = svg.getRootElement().getChildren();
        CommandsQueue commands = new CommandsQueue();
        for (SVG.SvgObject o: objects) {
            if (o instanceof SVG.Path) {
                SVG.Path path_ = (SVG.Path) o;
                // A path with id "eraser" becomes an erase stroke that keeps only its width; its
                // colours are not read.
                boolean isEraser = "eraser".equals(path_.id);
                BezierPathConverter conv = new BezierPathConverter(path_.d);
                BezierCurve curve =  conv.mCurve;

                if (isEraser) {
                    curve.mStrokeWidth = path_.style.strokeWidth.floatValue();
                    commands.add(new EraseCommand(curve));
                    continue;
                }

                int fill = ((SVG.Colour)path_.style.fill).colour;
                int fillOpacity = ((int)(255 * path_.style.fillOpacity)) & 0xff;
                // Any alpha bits in the parsed colour are cleared before the opacity-derived alpha
                // is set, e.g. colour 0x00ff00 with opacity 1.0 gives 0xff00ff00.
                curve.mFillColor = (fill & 0xffffff) | (fillOpacity << 24);

                int stroke = ((SVG.Colour) path_.style.stroke).colour;
                int strokeOpacity = ((int)(255 * path_.style.strokeOpacity)) & 0xff;
                curve.mStrokeColor = (stroke & 0xffffff) | (strokeOpacity << 24);

                // Any non-zero fill alpha makes a filled shape; a fully transparent fill makes a
                // brush stroke.
                FingerPaint.DRAW_MODE mode = fillOpacity != 0 ? FingerPaint.DRAW_MODE.FILL : FingerPaint.DRAW_MODE.BRUSH;

                curve.mStrokeWidth = path_.style.strokeWidth.floatValue();
                commands.add(new PathCommand(curve, mode));

            } else if (o instanceof SVG.Image) {
                SVG.Image i = (SVG.Image) o;
                final AbstractBitmapCommand command;
                // An embedded base64 PNG is decoded into a bitmap now; a "dbid" reference keeps
                // only the id after the prefix for a stored bitmap; any other href aborts the
                // whole conversion.
                if (i.href.startsWith("data:image/png;base64,")) {
                    String bs = i.href.replace("data:image/png;base64,", "");
                    Bitmap bmp = decodeBitmap(bs);

                    command = new BitmapCommand(bmp);

                } else if (i.href.startsWith("data:image/png;dbid,")) {
                    String uid = i.href.replace("data:image/png;dbid,", "");

                    command = new StoredBitmapCommand(uid);

                } else {
                    throw new RuntimeException("malformed href");
                }
                // Either bitmap kind takes the image element's transform.
                command.mTransform.set(i.transform);
                commands.add(command);
            }
        }
        return commands;
    }

    /**
     * Base64.decode throws IllegalArgumentException on bad base64, and BitmapFactory returns null
     * when the bytes are not a decodable image.
     */
    public static Bitmap decodeBitmap(String data) {
        byte[] decodedString = Base64.decode(data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    public static CommandsQueue readCommandsFromPath(String fullPath) throws Exception {
        // The file stream is closed in the finally block even when parsing or conversion throws.
        FileInputStream is = new FileInputStream(fullPath);
        try {
            return readCommandsFromStream(is);
        } finally {
            is.close();
        }
    }

    public static CommandsQueue readCommandsFromStream(InputStream is) throws Exception {
        SVG svg = SVG.getFromInputStream(is);
        return convertToCommands(svg);
    }

    public static CommandsQueue readCommandsFromString(String str) throws Exception {
        SVG svg = SVG.getFromString(str);
        return convertToCommands(svg);
    }

    /**
     * Unlike the other readers, this one yields vector bezier commands and the background
     * settings.
     */
    public static Pair<CommandStack, Properties> readVectorCommandsFromString(String str) throws Exception {
        SVG svg = SVG.getFromString(str);
        return convertToVectorCommands(svg);
    }

}
