package ru.prinoto.stickman;

import java.util.Map;
import java.util.WeakHashMap;

import ru.prinoto.stickman.units.Scene;
import sfx.SfxStore;

/**
 * What the screens work on: the scene being edited and its sound effects.
 */
public class AppComponent {

    private static final Map<Scene, SfxStore> sSfxStores = new WeakHashMap<>();

    public final Stores stores;

    private AppComponent(Stores stores) {
        this.stores = stores;
    }

    /**
     * Taken from SceneManager's current scene at the moment of the call.
     */
    public static synchronized AppComponent get() {
        Scene scene = SceneManager.getInstance().getCurrentScene();
        SfxStore sfx = sSfxStores.get(scene);
        if (sfx == null) {
            sfx = new SfxStore();
            sSfxStores.put(scene, sfx);
        }
        return new AppComponent(new Stores(scene, sfx));
    }

    public static class Stores {
        public final Scene stickmanModel;
        public final SfxStore sfxStore;

        Stores(Scene stickmanModel, SfxStore sfxStore) {
            this.stickmanModel = stickmanModel;
            this.sfxStore = sfxStore;
        }
    }
}
