/*
 * Writes drawing commands as an SVG 1.1 document sized to the screen. Both serialize overloads
 * open the same root svg element, turn each supported command into a path or image element in list
 * order, and return the XML text. Commands of any other type are dropped. Curves become absolute
 * cubic Bézier paths with an inline style, and bitmaps become image elements with an affine
 * transform that carry either base64 PNG pixels or only a stored id. The save overloads write that
 * text to a file or a stream.
 */
package ru.prinoto.stickman.editor2.fingerpaint;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;

import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ScrProps;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.Locale;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlSerializer;

import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.commands.Command;
import ru.prinoto.stickman.editor2.fingerpaint.commands.BitmapCommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.CachedBitmapCommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.CommandsQueue;
import ru.prinoto.stickman.editor2.fingerpaint.commands.EraseCommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.ICommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.PathCommand;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;
import ru.prinoto.stickman.editor2.vector.CommandStack;

public class SVGSerializer {

    /**
     * Path and erase commands become paths, and an erase command's path gets the id "eraser".
     * Bitmap commands embed their pixels, while cached bitmap commands only reference their stored
     * id.
     */
    public static String serialize(CommandsQueue elements) throws IOException {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);
        serializer.startDocument("UTF-8", true);
        serializer.startTag("", "svg");

        serializer.attribute("", "version", "1.1");
        serializer.attribute("", "xmlns", "http://www.w3.org/2000/svg");
        serializer.attribute("", "xmlns:xlink", "http://www.w3.org/1999/xlink");
        serializer.attribute("", "width", ScrProps.screenWidth + "px");
        serializer.attribute("", "height", ScrProps.screenHeight + "px");
        // The viewBox matches width and height in pixels, so one SVG unit equals one screen pixel.
        serializer.attribute("", "viewBox", String.format(Locale.US,"%d %d %d %d", 0, 0, ScrProps.screenWidth, ScrProps.screenHeight));

        for (ICommand command : elements.mList) {
            if (command instanceof PathCommand) {
                serializeCurve(serializer, ((PathCommand)command).mBezierCurve, false);
            } else if (command instanceof EraseCommand) {
                serializeCurve(serializer, ((EraseCommand)command).mBezierCurve, true);
            } else if (command instanceof BitmapCommand) {
                BitmapCommand bc = (BitmapCommand)command;
                serializeImageBase64(serializer, bc.mBitmap, bc.mTransform);
            } else if (command instanceof CachedBitmapCommand) {
                CachedBitmapCommand bc = (CachedBitmapCommand)command;
                serializeStoredImage(serializer, bc, bc.mTransform);
            }
        }

        serializer.endTag("", "svg");
        serializer.endDocument();

        return writer.toString();
    }

    /**
     * Only BezierCommand entries are written. Any other Command in the stack produces no output.
     */
    public static String serialize(CommandStack commands) throws IOException {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);
        serializer.startDocument("UTF-8", true);
        serializer.startTag("", "svg");

        serializer.attribute("", "version", "1.1");
        serializer.attribute("", "xmlns", "http://www.w3.org/2000/svg");
        serializer.attribute("", "xmlns:xlink", "http://www.w3.org/1999/xlink");
        serializer.attribute("", "width", ScrProps.screenWidth + "px");
        serializer.attribute("", "height", ScrProps.screenHeight + "px");
        serializer.attribute("", "viewBox", String.format(Locale.US,"%d %d %d %d", 0, 0, ScrProps.screenWidth, ScrProps.screenHeight));

        for (Command command : commands) {
            if (command instanceof BezierCommand) {
                serializeBezierCommand(serializer, (BezierCommand) command);
            }
        }

        serializer.endTag("", "svg");
        serializer.endDocument();

        return writer.toString();
    }

    /**
     * Writes only a reference to the stored bitmap, so reading the file back needs the same store
     * to resolve the id.
     */
    private static void serializeStoredImage(
            @Nonnull XmlSerializer serializer,
            @Nonnull CachedBitmapCommand bitmapCommand,
            @Nonnull Matrix transform) throws IOException {
        serializer.startTag("", "image");

        serializer.attribute("", "x", "0");
        serializer.attribute("", "y", "0");
        serializer.attribute("", "xlink:href", "data:image/png;dbid," + bitmapCommand.mStoredId);

        float vals[] = new float[9];
        transform.getValues(vals);
        // 0 1 2
        // 3 4 5
        // 6 7 8
        String matrix = String.format(
                Locale.US,
                "matrix(%.2f,%.2f,%.2f,%.2f,%.2f,%.2f)",
                vals[Matrix.MSCALE_X],
                vals[Matrix.MSKEW_Y],
                vals[Matrix.MSKEW_X],
                vals[Matrix.MSCALE_Y],
                vals[Matrix.MTRANS_X],
                vals[Matrix.MTRANS_Y]);
        serializer.attribute("", "transform", matrix);

        serializer.endTag("", "image");
    }

    /**
     * Same as serializeStoredImage except that the PNG pixels are embedded, so the file stands on
     * its own.
     */
    private static void serializeImageBase64(XmlSerializer serializer, Bitmap bm, Matrix transform) throws IOException {
        serializer.startTag("", "image");

        serializer.attribute("", "x", "0");
        serializer.attribute("", "y", "0");
        serializer.attribute("", "xlink:href", "data:image/png;base64," + encodeBitmap(bm));

        float vals[] = new float[9];
        transform.getValues(vals);
       // 0 1 2
       // 3 4 5
       // 6 7 8
        String matrix = String.format(
                Locale.US,
                "matrix(%.2f,%.2f,%.2f,%.2f,%.2f,%.2f)",
                vals[Matrix.MSCALE_X],
                vals[Matrix.MSKEW_Y],
                vals[Matrix.MSKEW_X],
                vals[Matrix.MSCALE_Y],
                vals[Matrix.MTRANS_X],
                vals[Matrix.MTRANS_Y]);
        serializer.attribute("", "transform", matrix);

        serializer.endTag("", "image");
    }

    /**
     * PNG is lossless, so the quality value of 100 has no effect. Base64.DEFAULT wraps its output
     * with line breaks, and those breaks end up inside the href attribute.
     */
    public static String encodeBitmap(Bitmap image) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, bos);
        byte[] byteArray = bos.toByteArray();

        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * "%1s" sets a minimum width of 1, not a positional index, so the arguments are consumed in
     * order. Floats go through their toString form, so point (10, 20.5) gives "M10.0,20.5".
     */
    private static final String ABS_MOVE_FORMAT = "M%1s,%2s";
    private static final String CUBIC_FORMAT = "C%1s,%2s %3s,%4s %5s,%6s";

    /**
     * Trivial curves write nothing. Each neighbouring pair of points becomes one C segment built
     * from the start's second control point, the end's first control point and the end point. For
     * 3 points, an open curve gives "M C C". A closed curve adds a third C back to the first point
     * and then "z".
     */
    private static void serializeBezierCommand(XmlSerializer serializer, BezierCommand element) throws IOException {
        if (element.isTrivial()) {
            return;
        }

        serializer.startTag("", "path");

        if (!TextUtils.isEmpty(element.mName)) {
            serializer.attribute("", "id", element.mName);
        }
        BezierCurve curve = element.mCurve;

        BezierPoint first = curve.getFirstPoint();
        StringBuilder path = new StringBuilder(String.format(ABS_MOVE_FORMAT, first.x, first.y));
        for (int i = 0; i < curve.mPoints.size() - 1; i++) {
            path.append(" ").append(cubicString(curve.mPoints.get(i), curve.mPoints.get(i + 1)));
        }
        if (curve.isClosed()) {
            path.append(" ").append(cubicString(curve.mPoints.get(curve.mPoints.size() - 1), curve.mPoints.get(0)));
            path.append(" z");
        }

        serializer.attribute("", "d", path.toString());

        // style
        String fillColor = String.format("#%06X", (0xFFFFFF & curve.mFillColor));
        // Open curves get fill-opacity 0, so their fill never shows. For closed curves the alpha
        // is the colour's top byte over 255: 0x80FF0000 gives colour "#FF0000" and opacity
        // 128/255, about 0.50196.
        String fillAlpha = curve.isClosed() ? "" + (float)(curve.mFillColor >> 24 & 0xff) / 255 : "0";
        String strokeColor = String.format("#%06X", (0xFFFFFF & curve.mStrokeColor));
        float strokeAlpha = (float)(curve.mStrokeColor >> 24 & 0xff) / 255;
        String style = String.format("fill:%1s; stroke:%2s; stroke-width:%3s; fill-opacity:%4s; stroke-opacity:%5s; stroke-linejoin:round;stroke-linecap:round", fillColor, strokeColor, curve.mStrokeWidth, fillAlpha, strokeAlpha);

        serializer.attribute("", "style", style);
        serializer.endTag("", "path");
    }

    /**
     * Produces the same markup as serializeBezierCommand, except that the id is "eraser" for erase
     * strokes instead of a name.
     */
    @Deprecated
    private static void serializeCurve(XmlSerializer serializer, BezierCurve curve, boolean eraser) throws IOException {
        if (curve.isTrivial()) {
            return;
        }

        serializer.startTag("", "path");

        if (eraser) {
            serializer.attribute("", "id", "eraser");
        }

        BezierPoint first = curve.getFirstPoint();
        StringBuilder path = new StringBuilder(String.format(ABS_MOVE_FORMAT, first.x, first.y));
        for (int i = 0; i < curve.mPoints.size() - 1; i++) {
            path.append(" ").append(cubicString(curve.mPoints.get(i), curve.mPoints.get(i + 1)));
        }
        if (curve.isClosed()) {
            path.append(" ").append(cubicString(curve.mPoints.get(curve.mPoints.size() - 1), curve.mPoints.get(0)));
            path.append(" z");
        }

        serializer.attribute("", "d", path.toString());

        // style
        String fillColor = String.format("#%06X", (0xFFFFFF & curve.mFillColor));
        String fillAlpha = curve.isClosed() ? "" + (float)(curve.mFillColor >> 24 & 0xff) / 255 : "0";
        String strokeColor = String.format("#%06X", (0xFFFFFF & curve.mStrokeColor));
        float strokeAlpha = (float)(curve.mStrokeColor >> 24 & 0xff) / 255;
        String style = String.format("fill:%1s; stroke:%2s; stroke-width:%3s; fill-opacity:%4s; stroke-opacity:%5s; stroke-linejoin:round;stroke-linecap:round", fillColor, strokeColor, curve.mStrokeWidth, fillAlpha, strokeAlpha);

        serializer.attribute("", "style", style);
        serializer.endTag("", "path");
    }

    /**
     * Builds one cubic segment. The first control point comes from the start point's outgoing
     * handle and the second from the finish point's incoming handle.
     */
    private static String cubicString(BezierPoint start, BezierPoint finish) {
        return String.format(CUBIC_FORMAT, start.mControl2.x, start.mControl2.y, finish.mControl1.x, finish.mControl1.y, finish.x, finish.y);
    }

    /**
     * Any exception, including one from opening the file, is caught and printed rather than
     * thrown.
     */
    public static void save(CommandsQueue frame, String path) {
        try {
            FileOutputStream fos = new FileOutputStream(path);
            save(frame, fos);
            IOUtils.closeQuietly(fos);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The writer is flushed but not closed, so os stays open for the caller. The text is encoded
     * with the platform default charset, and any exception is caught and printed.
     */
    public static void save(CommandsQueue frame, OutputStream os) {
        try {
            OutputStreamWriter writer = new OutputStreamWriter(os);
            writer.write(SVGSerializer.serialize(frame));
            writer.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the CommandsQueue overload, IOException reaches the caller, and the file is closed in
     * finally even when writing fails.
     */
    public static void save(CommandStack frame, String path) throws IOException {
        FileOutputStream fos = new FileOutputStream(path);
        try {
            save(frame, fos);
        } finally {
            IOUtils.closeQuietly(fos);
        }
    }

    /**
     * Flushes but does not close, leaving os to the caller, and lets IOException reach the caller.
     */
    public static void save(CommandStack frame, OutputStream os) throws IOException {
        OutputStreamWriter writer = new OutputStreamWriter(os);
        writer.write(SVGSerializer.serialize(frame));
        writer.flush();
    }

}
