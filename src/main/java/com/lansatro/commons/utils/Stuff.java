package com.lansatro.commons.utils;

/**
 * Hooks through which the host app answers the editor library's questions about the current scene
 * and purchases. Unset hooks are null; callers check before use.
 */
public class Stuff {

    public interface SceneInterface {
        boolean isItemInUse(String itemName);

        void updateCustomItems();
    }

    public interface PurchasesInterface {
        boolean isUnlocked(String sku);
    }

    public static SceneInterface sSceneInterface;

    public static PurchasesInterface sPurchasesInterface;
}
