/*
 * Creates and loads scenes for the SceneManager that owns it. Static helpers build a one-frame
 * scene or read one from a path through SceneHelper. The append flag is false for getSceneFromPath
 * and true for appendScene. loadFromPathAsync hands a LoadSceneTask to the Manifest scheduler. The
 * task reads the scene, makes it current, reloads the custom item pack, reloads any external packs
 * the scene uses that are not installed, and then updates the scene's metadata.
 */
package ru.prinoto.stickman;

import android.text.TextUtils;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.lansatro.commons.utils.analytics2.Analytics2;

import io.reactivex.Single;

import java.util.Set;
import java.util.concurrent.Callable;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneHelper;
import ru.prinoto.stickman.units.manifest.Manifest;
import ru.prinoto.stickman.units.manifest.ReloadCustomPackTask;
import ru.prinoto.stickman.units.manifest.ReloadOrphansTask;

public class SceneLoader {

    private final SceneManager mSceneManager;

    SceneLoader(SceneManager sceneManager) {
        mSceneManager = sceneManager;
    }

    public static Scene createOneFrameScene() {
        Scene scene = new Scene();
        scene.addFrame();
        return scene;
    }

    public static Scene getSceneFromPath(@Nonnull String path) throws Exception {
        return SceneHelper.performLoadingFromPath(new Scene(), path, false);
    }

    public static ru.prinoto.stickman.units.Scene appendScene(@Nonnull String path) throws Exception {
        return SceneHelper.performLoadingFromPath(new ru.prinoto.stickman.units.Scene(),
                path, true);
    }

    public void loadEmptyScene() {

        Scene scene = createOneFrameScene();
        mSceneManager.setCurrentScene(scene);
    }

    public Single<ru.prinoto.stickman.units.Scene> loadFromPathAsync(String path) {
        return Manifest.getInstance().schedule(new LoadSceneTask(path));
    }

    public class LoadSceneTask implements Callable<ru.prinoto.stickman.units.Scene> {

        String mPath;

        public LoadSceneTask(String path) {
            mPath = path;
        }

        /**
         * Extracts a scene name from every unit name on every frame and keeps only non-empty names
         * containing a dot. It then removes the packs ExternalPack reports, so what remains is
         * missing. For example, extracted names "x.pack", "common" and "" leave only "x.pack",
         * which is dropped if ExternalPack lists it.
         */
        private Set<String> checkMissingPacks(Scene scene) {
            Set<String> usedPacks = Sets.newHashSet(
                    FluentIterable
                            .from(scene.getFrames())
                            .transformAndConcat(Frame::getUnits)
                            .transform(item -> Scene.extractSceneName(item.getName()))
                            .filter(item -> !TextUtils.isEmpty(item) && item.contains("."))
            );

            Iterables.removeAll(usedPacks, ExternalPack.getPacks());
            return usedPacks;
        }

        @Override
        public ru.prinoto.stickman.units.Scene call() throws Exception {
            Scene scene = getSceneFromPath(mPath);

            // The scene becomes current before packs are reloaded, so the manager already holds it
            // even if a later step throws.
            mSceneManager.setCurrentScene(scene);

            // Reload the custom items pack.
            new ReloadCustomPackTask(Manifest.getInstance()).call();

            // Check if we miss some packs. If so, reload them.
            Set<String> missingPacks = checkMissingPacks(scene);
            if (!missingPacks.isEmpty()) {
                // The analytics event is recorded only when the orphan reload returns without
                // throwing.
                new ReloadOrphansTask(Manifest.getInstance(), missingPacks).call();
                Analytics2.event("missing_packs_ok");
            }

            SceneHelper.updateMeta(scene);

            return scene;
        }
    }
}
