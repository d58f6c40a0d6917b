/*
 * Rasterizes an SVG taken from app assets or from a string into an ARGB_8888 bitmap. The document
 * is scaled uniformly by the larger of the two size ratios, so the bitmap is at least the
 * requested size on both axes, then multiplied by addScale. The bitmap is filled with the
 * background colour before rendering. Null is returned when parsing fails or the document reports
 * no width, and the wrappers pass addScale 1 and turn any other exception into null.
 */
package com.caverock.svg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import com.lansatro.commons.utils.StaticContextHolder;

import java.io.IOException;

public class SVGUtils {
  public static Bitmap rasterSVG(int bmWidth, int bmHeight, String path, int bgColor, float addScale) {
    try {
      float scale;

      // Reads a static context, so StaticContextHolder.mCtx must already be set.
      SVG svg = SVG.getFromAsset(StaticContextHolder.mCtx.getAssets(), path);

      if (svg.getDocumentWidth() != -1) {
        int width = (int)svg.getDocumentWidth();
        int height = (int)svg.getDocumentHeight();

        // Example: a 100x200 document with 300x300 requested gives max(3, 1.5) = 3, so the bitmap
        // is 300x600.
        float docScale = Math.max(bmWidth / (float)width, bmHeight / (float) height) * addScale;

        Bitmap out = Bitmap.createBitmap((int)(width * docScale), (int)(height * docScale), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        // The background is painted first, so the SVG draws over it.
        out.eraseColor(bgColor);

        scale = docScale;
        svg.setDocumentViewBox(0f, 0f, width / scale, height / scale);
        svg.renderToCanvas(canvas);

        svg.getRootElement().getChildren();

        Log.d("rasterSVG", out.getWidth() + " " +out.getHeight());


        return out;
      }
    } catch (SVGParseException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  public static Bitmap rasterSVGFromString(int bmWidth, int bmHeight, String content, int bgColor, float addScale) {
    float scale;

    SVG svg;
    try {
      svg = SVG.getFromString(content);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }

    // A width of -1 means the document has no usable width, so nothing is rendered and null is
    // returned.
    if (svg.getDocumentWidth() != -1) {
      int width = (int)svg.getDocumentWidth();
      int height = (int)svg.getDocumentHeight();

      float docScale = Math.max(bmWidth / (float)width, bmHeight / (float) height) * addScale;

      Bitmap out = Bitmap.createBitmap((int)(width * docScale), (int)(height * docScale), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(out);
      out.eraseColor(bgColor);

      scale = docScale;
      svg.setDocumentViewBox(0f, 0f, width / scale, height / scale);
      svg.renderToCanvas(canvas);

      svg.getRootElement().getChildren();

      Log.d("rasterSVG", out.getWidth() + " " +out.getHeight());


      return out;
    }
    return null;
  }

  public static Bitmap rasterizeSvgFromAssets(String path, int screenWidth, int screenHeight, int backgroundColor) {
    try {
      return rasterSVG(screenWidth, screenHeight, path, backgroundColor, 1f);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public static Bitmap rasterizeSvgFromString(String content, int screenWidth, int screenHeight, int backgroundColor) {
    try {
      return rasterSVGFromString(screenWidth, screenHeight, content, backgroundColor, 1f);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }
}
