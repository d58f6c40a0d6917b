package ru.prinoto.stickman.units;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The scene sizes a user can pick, by id. The scene properties dialogs offer ids 9, 7, 6, 5, 8 and
 * 10, with 9 first as the default.
 */
public class SceneSizes {

    public static final int DEFAULT_ID = 9;

    private static final List<SceneSize> SIZES = Arrays.asList(
            new SceneSize(5, "Square", 480, 480),
            new SceneSize(6, "HD 16:9", 1280, 720),
            new SceneSize(7, "Large 3:2", 960, 640),
            new SceneSize(8, "Portrait 2:3", 480, 720),
            new SceneSize(9, "Standard 3:2", 720, 480),
            new SceneSize(10, "Full HD 16:9", 1920, 1080));

    private SceneSizes() {
    }

    /**
     * A new instance of the default size, id 9.
     */
    @Nonnull
    public static SceneSize getDefault() {
        return findById(DEFAULT_ID);
    }

    /**
     * A new instance of the size with this id, so callers may change it freely. An unknown id gives
     * the default size.
     */
    @Nonnull
    public static SceneSize findById(int id) {
        for (SceneSize size : SIZES) {
            if (size.id == id) {
                return new SceneSize(size);
            }
        }
        // DEFAULT_ID is in the list, so this does not recurse further.
        return getDefault();
    }
}
