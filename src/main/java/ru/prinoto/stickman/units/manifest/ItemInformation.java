package ru.prinoto.stickman.units.manifest;

import ru.prinoto.stickman.editor2.skeleton.model.CustomUnitIO;
import ru.prinoto.stickman.units.Scene;

public class ItemInformation {
    /**
     * Returns -1 when no manifest item has this full name. Otherwise it returns CustomUnitIO's
     * answer.
     */
    public static int isUnitFaceable(String unitName) {
        final Manifest manifest = Manifest.getInstance();
        Manifest.Item item = manifest.findItemByFullName(unitName);
        if (item == null) {
            return -1;
        } else {
            // The flag is true only for OWN and COMMON items.
            return CustomUnitIO.isFaceable(item.getFullPath(), item.mType == Manifest.Item.TYPE.OWN || item.mType == Manifest.Item.TYPE.COMMON);
        }
    }

    public static float originalLength(String unitName, int start, int end) {
        final Manifest manifest = Manifest.getInstance();
        Manifest.Item item = manifest.findItemByFullName(unitName);
        if (item == null) {
            // An unknown unit falls back to a length of 100.
            return 100;
        }

        return CustomUnitIO.originalLength(item.getFullPath(), start, end,
                item.mType == Manifest.Item.TYPE.OWN || item.mType == Manifest.Item.TYPE.COMMON);
    }

    public static boolean originalPointFixed(String unitName, int edgeIndex) {
        final Manifest manifest = Manifest.getInstance();
        Manifest.Item item = manifest.findItemByFullName(unitName);
        if (item == null) {
            // An unknown unit counts as not fixed.
            return false;
        }

        return CustomUnitIO.originalPointFixedState(item.getFullPath(), edgeIndex,
                item.mType == Manifest.Item.TYPE.OWN || item.mType == Manifest.Item.TYPE.COMMON);
    }

    public static boolean isEditableAsCustom(String unitName) {
        // True only when the scene part of the name is "@". A null name gives false.
        return unitName != null && "@".equals(Scene.extractSceneName(unitName));
    }
}
