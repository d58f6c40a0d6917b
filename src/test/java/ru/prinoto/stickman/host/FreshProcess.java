package ru.prinoto.stickman.host;

import android.content.Context;

import com.lansatro.commons.utils.StaticContextHolder;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import ru.prinoto.stickman.editor2.data.BonePictureRepositoryImpl;
import ru.prinoto.stickman.editor2.data.assets.AssetsRepositoryImpl;
import ru.prinoto.stickman.editor2.skeleton.IAssetsRepository;
import ru.prinoto.stickman.editor2.skeleton.IBonePictureCache;
import ru.prinoto.stickman.editor2.skeleton.IBonePictureRepository;
import ru.prinoto.stickman.editor2.skeleton.cache.SkeletonCacheImpl;
import ru.prinoto.stickman.editor2.skeleton.model.UnitDrawingScene;

/**
 * Robolectric runs the tests of one sandbox in one process but gives each test a new application
 * with its own data directory. Singletons built once per process keep the first test's
 * directories; this builds them again for the current test's application, as a new process would.
 */
public class FreshProcess {

    public static void resetUnitDrawingScene() throws Exception {
        Context ctx = StaticContextHolder.mCtx;
        BonePictureRepositoryImpl bones = new BonePictureRepositoryImpl(ctx);
        Constructor<UnitDrawingScene> c = UnitDrawingScene.class.getDeclaredConstructor(
                IBonePictureRepository.class, IBonePictureCache.class, IAssetsRepository.class);
        c.setAccessible(true);
        Field instance = UnitDrawingScene.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, c.newInstance(bones, new SkeletonCacheImpl(bones), new AssetsRepositoryImpl(ctx)));
    }

    /** FileProvider keeps each authority's roots from the first test's data directories. */
    public static void resetFileProvider() throws Exception {
        Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }
}
