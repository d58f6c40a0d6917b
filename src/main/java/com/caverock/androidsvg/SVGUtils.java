/*
 * Renders an SVG, from an app asset or from a string, into a new ARGB_8888 bitmap that is first
 * filled with a background colour. Both rasterizers size the bitmap to the document's own aspect
 * ratio, scaled so that it covers the requested size, and return null when parsing fails or the
 * document has no width. The rasterize wrappers call them with a base scale of 1 and turn any
 * other exception into null.
 */
package com.caverock.androidsvg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import com.lansatro.commons.utils.StaticContextHolder;

import java.io.IOException;

public class SVGUtils {

  public static Bitmap rasterSVG(int width, int height, String path, int backgroundColour, float baseScale) {
    SVG svg = null;
    try {
      // The asset manager comes from a statically held context, which must already be set.
      svg = SVG.getFromAsset(StaticContextHolder.mCtx.getAssets(), path);
    } catch (SVGParseException | IOException e) {
      e.printStackTrace();
    }
    if (svg == null) {
      return null;
    }
    // A document width of -1 is treated as no usable size, so null is returned.
    if (svg.getDocumentWidth() != -1f) {

      float docWidth = (int)svg.getDocumentWidth();
      float docHeight = (int)svg.getDocumentHeight();

      // The larger ratio makes the bitmap cover the request: a 100x50 document asked for 200x200
      // gives max(2, 4) = 4 and a 400x200 bitmap.
      float scale = baseScale * Math.max(width / docWidth, height / docHeight);
      width = (int) (docWidth * scale);
      height = (int) (docHeight * scale);
      Bitmap newBM = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      newBM.eraseColor(backgroundColour);

      Canvas bmCanvas = new Canvas(newBM);

      // With that example the view box becomes 0,0,25,12.5, the document size divided by the
      // scale.
      svg.setDocumentViewBox(0, 0, docWidth / scale, docHeight / scale);
      svg.renderToCanvas(bmCanvas);
      svg.getRootElement().getChildren();
      Log.d("rasterSVG", "" + newBM.getWidth() + " " + newBM.getHeight());
      return newBM;
    } else {
      return null;
    }
  }

  /**
   * Same sizing and rendering as rasterSVG, but parses a string and catches any exception from
   * parsing.
   */
  public static Bitmap rasterSVGFromString(int width, int height, String svgString, int backgroundColour, float baseScale) {
    SVG svg = null;
    try {
      svg = SVG.getFromString(svgString);
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (svg == null) {
      return null;
    }
    if (svg.getDocumentWidth() != -1f) {

      float docWidth = (int)svg.getDocumentWidth();
      float docHeight = (int)svg.getDocumentHeight();

      float scale = baseScale * Math.max(width / docWidth, height / docHeight);
      width = (int) (docWidth * scale);
      height = (int) (docHeight * scale);
      Bitmap newBM = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      newBM.eraseColor(backgroundColour);

      Canvas bmCanvas = new Canvas(newBM);

      svg.setDocumentViewBox(0, 0, docWidth / scale, docHeight / scale);
      svg.renderToCanvas(bmCanvas);
      svg.getRootElement().getChildren();
      Log.d("rasterSVG", "" + newBM.getWidth() + " " + newBM.getHeight());
      return newBM;
    } else {
      return null;
    }
  }

  /**
   * Also catches runtime failures such as Bitmap.createBitmap rejecting a zero width or height,
   * returning null instead.
   */
  public static Bitmap rasterizeSvgFromAssets(String path, int width, int height, int backgroundColour) {
    try {
      Bitmap bmp = rasterSVG(width, height, path, backgroundColour, 1f);
      return bmp;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  public static Bitmap rasterizeSvgFromString(String path, int width, int height, int backgroundColour) {
    try {
      Bitmap bmp = rasterSVGFromString(width, height, path, backgroundColour, 1f);
      return bmp;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

}
