package ru.prinoto.stickman.units.manifest;

import android.util.Pair;

import com.google.common.base.Optional;

import javax.annotation.Nullable;

import ru.prinoto.stickman.editor2.skeleton.data.CustomUnitIO;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneHelper;
import ru.prinoto.stickman.units.UPoint;

public class ItemInformation {
    /**
     * Returns -1 when no manifest item has this full name. Otherwise it returns CustomUnitIO's
     * answer.
     */
    public static int isUnitFaceable(String unitName) {
        final Manifest manifest = Manifest.getInstance();
        Item item = manifest.findItemByFullName(unitName);
        if (item == null) {
            return -1;
        } else {
            // The flag is true only for OWN and COMMON items.
            return CustomUnitIO.isFaceable(item.getFullPath(), item.mType == Item.TYPE.OWN || item.mType == Item.TYPE.COMMON);
        }
    }

    /**
     * The edge a face is drawn on: the one ending at the point named "head" in the item's model.
     * Gives the id of that point and the face length of the item. Absent for a null item, an item
     * without such a point or a model that cannot be loaded.
     */
    public static Optional<Pair<Integer, Float>> findFaceableEdge(@Nullable Item item) {
        if (item == null) {
            return Optional.absent();
        }

        UPoint head;
        try {
            head = SceneHelper.loadModelOnly(item, null).mState.findPointBySemanticName("head");
        } catch (Exception e) {
            e.printStackTrace();
            return Optional.absent();
        }

        // The base point has no edge ending at it.
        if (head == null || head.isBase()) {
            return Optional.absent();
        }
        return Optional.of(new Pair<>(head.getId(), (float) item.mFaceLength));
    }

    public static float originalLength(String unitName, int start, int end) {
        final Manifest manifest = Manifest.getInstance();
        Item item = manifest.findItemByFullName(unitName);
        if (item == null) {
            // An unknown unit falls back to a length of 100.
            return 100;
        }

        return CustomUnitIO.originalLength(item.getFullPath(), start, end,
                item.mType == Item.TYPE.OWN || item.mType == Item.TYPE.COMMON);
    }

    public static boolean originalPointFixed(String unitName, int edgeIndex) {
        final Manifest manifest = Manifest.getInstance();
        Item item = manifest.findItemByFullName(unitName);
        if (item == null) {
            // An unknown unit counts as not fixed.
            return false;
        }

        return CustomUnitIO.originalPointFixedState(item.getFullPath(), edgeIndex,
                item.mType == Item.TYPE.OWN || item.mType == Item.TYPE.COMMON);
    }

    public static boolean isEditableAsCustom(String unitName) {
        // True only when the scene part of the name is "@". A null name gives false.
        return unitName != null && "@".equals(Scene.extractSceneName(unitName));
    }
}
