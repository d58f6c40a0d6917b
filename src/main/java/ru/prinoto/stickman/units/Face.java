/*
 * A face image with x/y offsets and a numeric id; equality and hashing use only the id, and the
 * bitmap is transient, so JSON carries just the id and the offsets.
 */
package ru.prinoto.stickman.units;

import android.graphics.Bitmap;

import com.lansatro.commons.utils.BitmapUtils;

public class Face {
    public static final int EMPTY = -1;

    public int mId = EMPTY;

    public float y_offset = 0.0f;
    public float x_offset = 0.0f;

    transient Bitmap mBitmap;

    public static Face makeFace(Bitmap bitmap, Scene scene, float x_offset_, float y_offset_) {

        // mb exisitng with such image?
        for (Face f : scene.mFaces.mSet) {
            if (BitmapUtils.same(bitmap, f.mBitmap)) {
                return f;
            }
        }

        Face ret = new Face();
        ret.mBitmap = bitmap;
        ret.x_offset = x_offset_;
        ret.y_offset = y_offset_;
        // we must assign it now so as that unique id not be equal to another
        int maxId = 0;
        for (Face f : scene.mFaces.mSet) {
            maxId = Math.max(maxId, f.mId);
        }
        // The id is one above the largest in the scene, e.g. ids 1 and 4 give 5 and an empty set
        // gives 1; the new face is not added to the set here.
        ret.mId = ++maxId;

        return ret;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || (obj.getClass() != this.getClass())) {
            return false;
        }
        return (mId == ((Face) obj).mId);
    }

    @Override
    public int hashCode() {
        return mId;
    }

}
