package loaders;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import assetlib.ImageFiles;
import sounds.SoundRegistry;

/**
 * Reads the library: kind 2 gives the sound effects, kind 3 the pictures.
 */
public class ItemsLoader implements Callable<List<Object>> {

    private final int mKind;

    public ItemsLoader(int kind) {
        mKind = kind;
    }

    @Override
    public List<Object> call() {
        return mKind == 2 ? new ArrayList<>(SoundRegistry.all()) : new ArrayList<>(ImageFiles.all());
    }
}
