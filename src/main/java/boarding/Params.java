package boarding;

import ru.prinoto.stickman.StickmanApp;

/**
 * Requests built by the onboarding screens.
 */
public class Params {

    /**
     * The path of the saved project with the given name, for ContentLoader.load.
     */
    public static String loadRequest(String name) {
        return StickmanApp.getSaveArchiveName(name);
    }
}
