// Stand-in for Android-Image-Cropper's CropImageView (com.theartofdev.edmodo:android-image-cropper), which is not served: shows a picture fitted into the view with a movable, resizable crop rectangle and crops the bitmap to it.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.io.InputStream;

/**
 * Keeps the crop window in bitmap pixels and recomputes the centred-fit bitmap-to-view matrix
 * before each draw and touch, mapping drags back through its inverse. A new bitmap resets the
 * window to the whole picture; getCroppedImage cuts out the rounded window clamped to the bitmap.
 */
public class CropImageView extends FrameLayout {

    private Bitmap mBitmap;

    /**
     * Crop window in bitmap coordinates.
     */
    private final RectF mCrop = new RectF();

    private final Matrix mToView = new Matrix();
    private final Matrix mToBitmap = new Matrix();

    private final Paint mShadePaint = new Paint();
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private int mDragCorner = -1;
    private float mLastX;
    private float mLastY;

    public CropImageView(Context context) {
        super(context);
        init();
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        mShadePaint.setColor(0x99000000);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        if (bitmap != null) {
            mCrop.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        invalidate();
    }

    /**
     * Decodes the picture on a background thread and shows it when done.
     */
    public void setImageUriAsync(Uri uri) {
        final Context ctx = getContext().getApplicationContext() != null ? getContext().getApplicationContext() : getContext();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Bitmap bm = null;
            try (InputStream is = ctx.getContentResolver().openInputStream(uri)) {
                bm = BitmapFactory.decodeStream(is);
            } catch (Exception e) {
                e.printStackTrace();
            }
            final Bitmap loaded = bm;
            main.post(() -> setImageBitmap(loaded));
        }).start();
    }

    /**
     * The part of the picture inside the crop window, or null while there is no picture.
     */
    public Bitmap getCroppedImage() {
        if (mBitmap == null) {
            return null;
        }
        int left = Math.max(0, Math.round(mCrop.left));
        int top = Math.max(0, Math.round(mCrop.top));
        int right = Math.min(mBitmap.getWidth(), Math.round(mCrop.right));
        int bottom = Math.min(mBitmap.getHeight(), Math.round(mCrop.bottom));
        if (right - left < 1 || bottom - top < 1) {
            return null;
        }
        return Bitmap.createBitmap(mBitmap, left, top, right - left, bottom - top);
    }

    private void updateMatrices() {
        mToView.reset();
        if (mBitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        mToView.setRectToRect(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        mToView.invert(mToBitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null) {
            return;
        }
        updateMatrices();
        canvas.drawBitmap(mBitmap, mToView, mBitmapPaint);

        RectF image = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        mToView.mapRect(image);
        RectF crop = new RectF(mCrop);
        mToView.mapRect(crop);

        canvas.drawRect(image.left, image.top, image.right, crop.top, mShadePaint);
        canvas.drawRect(image.left, crop.bottom, image.right, image.bottom, mShadePaint);
        canvas.drawRect(image.left, crop.top, crop.left, crop.bottom, mShadePaint);
        canvas.drawRect(crop.right, crop.top, image.right, crop.bottom, mShadePaint);
        canvas.drawRect(crop, mFramePaint);
    }

    /**
     * 0..3: left-top, right-top, right-bottom, left-bottom corner near the point; 4: inside; -1: none.
     */
    private int hit(float x, float y) {
        RectF crop = new RectF(mCrop);
        mToView.mapRect(crop);
        float slop = 32 * getResources().getDisplayMetrics().density;
        float[][] corners = {{crop.left, crop.top}, {crop.right, crop.top}, {crop.right, crop.bottom}, {crop.left, crop.bottom}};
        for (int i = 0; i < corners.length; i++) {
            if (Math.abs(corners[i][0] - x) < slop && Math.abs(corners[i][1] - y) < slop) {
                return i;
            }
        }
        return crop.contains(x, y) ? 4 : -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBitmap == null) {
            return false;
        }
        updateMatrices();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDragCorner = hit(event.getX(), event.getY());
                mLastX = event.getX();
                mLastY = event.getY();
                return mDragCorner != -1;
            case MotionEvent.ACTION_MOVE:
                if (mDragCorner == -1) {
                    return false;
                }
                float[] d = {event.getX() - mLastX, event.getY() - mLastY};
                mToBitmap.mapVectors(d);
                mLastX = event.getX();
                mLastY = event.getY();
                moveBy(d[0], d[1]);
                invalidate();
                return true;
            default:
                mDragCorner = -1;
                return true;
        }
    }

    /**
     * Keeps the window inside the bitmap and at least a twentieth of its shorter side wide and
     * tall: for a 1000×600 bitmap, dragging the left-top corner past the right side stops it 30
     * pixels short of it.
     */
    private void moveBy(float dx, float dy) {
        float w = mBitmap.getWidth();
        float h = mBitmap.getHeight();
        float min = Math.min(w, h) / 20f;
        switch (mDragCorner) {
            case 0:
                mCrop.left = clamp(mCrop.left + dx, 0, mCrop.right - min);
                mCrop.top = clamp(mCrop.top + dy, 0, mCrop.bottom - min);
                break;
            case 1:
                mCrop.right = clamp(mCrop.right + dx, mCrop.left + min, w);
                mCrop.top = clamp(mCrop.top + dy, 0, mCrop.bottom - min);
                break;
            case 2:
                mCrop.right = clamp(mCrop.right + dx, mCrop.left + min, w);
                mCrop.bottom = clamp(mCrop.bottom + dy, mCrop.top + min, h);
                break;
            case 3:
                mCrop.left = clamp(mCrop.left + dx, 0, mCrop.right - min);
                mCrop.bottom = clamp(mCrop.bottom + dy, mCrop.top + min, h);
                break;
            case 4:
                dx = clamp(dx, -mCrop.left, w - mCrop.right);
                dy = clamp(dy, -mCrop.top, h - mCrop.bottom);
                mCrop.offset(dx, dy);
                break;
            default:
                break;
        }
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }
}
