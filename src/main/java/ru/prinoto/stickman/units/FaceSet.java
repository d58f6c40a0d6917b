/*
 * Holds a scene's distinct faces, compared by id, and links new ones to the unit assets.
 * registerFace deduplicates by bitmap content, and makeJsonDescription serializes only the faces
 * that have a bitmap.
 */
package ru.prinoto.stickman.units;

import android.util.Log;

import com.lansatro.commons.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.HashSet;

import ru.prinoto.stickman.StickmanApp;

public class FaceSet {

    public HashSet<Face> mSet = new HashSet<>();

    private UnitAssets mUnitsAssets;

    FaceSet(UnitAssets assets) {
        mUnitsAssets = assets;
    }

    public Face findFaceById(int id) {
        // Linear scan; returns null when no face has this id.
        for (Face f : mSet) {
            if (f.mId == id) {
                return f;
            }
        }

        return null;
    }

    public String makeJsonDescription() {
        ArrayList<Face> facesForSerialization = new ArrayList<>(mSet.size());
        for (Face f : mSet) {
            if (f.mBitmap != null) {
                // skip faces without a bitmap
                facesForSerialization.add(f);
            }
        }
        Face[] facesArray = facesForSerialization.toArray(new Face[0]);
        // Bitmaps are transient, so each serialized entry carries only its id and offsets.
        return StickmanApp.sGson.toJson(facesArray);
    }

    public void registerFace(Face f) {
        if (f.mBitmap == null) {
            Log.e("FaceSet", "null bitmap");
        }
        // On a match the incoming face takes the existing id and the scan stops; it is then
        // neither added to the set nor passed to the assets, so f ends up carrying the shared id.
        boolean exists = false;
        // search, if we already have the same bitmap
        for (Face existing : mSet) {
            if (BitmapUtils.same(existing.mBitmap, f.mBitmap)) {
                f.mId = existing.mId;
                exists = true;
                break;
            }
        }

        if (!exists) {
            mSet.add(f);
            mUnitsAssets.addAssetWithFace(f);
        }
    }

}
