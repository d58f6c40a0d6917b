/*
 * A crop view for a background. The image lies under a darkened mask with a yellow-framed window
 * of mCropWidth by mCropHeight centered on the pivot, and crop() renders what falls inside that
 * window into a new bitmap. On screen, the whole scene is drawn at mConstScale so the area outside
 * the window stays visible, and twisting is turned off. crop() reuses onDraw with mPreview set,
 * which skips that scaling and the overlays. It also shifts the canvas so the window's corner
 * lands at the bitmap origin.
 */
package ru.prinoto.stickman.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.lansatro.commons.utils.ScrProps;

public class BgCropper2 extends AbstractCropper {

  Matrix mDrawMatrix = new Matrix();

  private float mMaskOffsetX;
  private float mMaskOffsetY;
  private float mCropWidth;
  private float mCropHeight;

  private Path mClipPath;

  private Paint mMaskPaint;
  private Paint mTextPaint;
  private Paint mFramePaint;

  private boolean mPreview = false;

  /**
   * Display-only scale for the whole scene. It never reaches the cropped bitmap.
   */
  protected float mConstScale = 1f;

  public BgCropper2(Context context, AttributeSet attrs) {
    super(context, attrs);

    mConstScale = 0.5f;
    mMultitouchRotating = false;

    // By default the crop window is the size of the screen.
    mCropWidth = ScrProps.screenWidth / 1f;
    mCropHeight = ScrProps.screenHeight / 1f;

    // init must run after the crop size is set, because the mask offsets are derived from it.
    init();
    updateMatrix(true);
  }

  @Override
  public Bitmap crop() {
    // The crop size is truncated to whole pixels.
    Bitmap bitmap = Bitmap.createBitmap((int)mCropWidth,(int)mCropHeight, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(bitmap);
    Matrix matrix = new Matrix();

    // Moves the window's top-left corner to the bitmap origin.
    matrix.setTranslate(-mMaskOffsetX, -mMaskOffsetY);

    c.setMatrix(matrix);

    mMaskPaint.setAlpha(0);
    mPreview = true;
    onDraw(c);
    mPreview = false;
    // Restores the mask alpha that init sets.
    mMaskPaint.setAlpha(150);

    return bitmap;
  }

  @Override
  protected void init() {
    super.init();

    mMaskPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
    mMaskPaint.setColor(Color.BLACK);
    mMaskPaint.setAlpha(150);

    mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    mTextPaint.setColor(Color.YELLOW);
    mTextPaint.setTextSize(32);

    mFramePaint = new Paint();
    mFramePaint.setStyle(Paint.Style.STROKE);
    mFramePaint.setStrokeWidth(4);
    mFramePaint.setAntiAlias(true);
    mFramePaint.setColor(Color.YELLOW);

    // Centers the window on the pivot; a 1080x1920 screen with a 1080x1080 window gives offsets of
    // 0 and 420.
    mMaskOffsetX = mCenterX - mCropWidth / 2;
    mMaskOffsetY = mCenterY - mCropHeight / 2;

    mClipPath = new Path();
    mClipPath.moveTo(mMaskOffsetX, mMaskOffsetY);
    mClipPath.lineTo(mMaskOffsetX + mCropWidth, mMaskOffsetY);
    mClipPath.lineTo(mMaskOffsetX + mCropWidth, mMaskOffsetY + mCropHeight);
    mClipPath.lineTo(mMaskOffsetX, mMaskOffsetY + mCropHeight);
    mClipPath.close();
  }

  protected void onDraw(Canvas canvas) {
    // The layout preview has no screen properties or paints to draw with.
    if (isInEditMode()) {
      return;
    }

    if (!mPreview) {
      // The scene is shrunk to half size and shifted by a quarter screen, so the screen center
      // stays fixed: 0.5 * W/2 + W/4 = W/2.
      mDrawMatrix.setScale(mConstScale, mConstScale);
      mDrawMatrix.postTranslate( mConstScale * ScrProps.screenWidth / 2 , mConstScale * ScrProps.screenHeight / 2 );
      canvas.setMatrix(mDrawMatrix);
    }

    super.onDraw(canvas);

    if (!mPreview) {
      // An inverse fill darkens everything outside the window.
      mClipPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
      canvas.drawPath( mClipPath, mMaskPaint );

      mClipPath.setFillType(Path.FillType.EVEN_ODD);
      canvas.drawPath(mClipPath, mFramePaint);

      String info = (int)mCropWidth + " x " + (int)mCropHeight;
      Rect textBound = new Rect();
      mTextPaint.getTextBounds(info, 0, info.length(), textBound);

      // Places the size label inside the window's bottom-right corner with a 10 px inset.
      canvas.drawText(info, mMaskOffsetX + mCropWidth - textBound.right - 10,
              mMaskOffsetY + mCropHeight - textBound.bottom - 10, mTextPaint);
    }
  }

  /**
   * Rebuilds the paints, the offsets and the clip path for the new size.
   */
  public void setCropSize(int width, int height) {
    mCropWidth = width;
    mCropHeight = height;
    init();
  }
}
