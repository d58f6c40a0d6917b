package environment;

import ru.prinoto.stickman.editor2.connections.CheckConnection;

/**
 * Whether the editors can run: the host application has connected them.
 */
public class EnvironmentCheck {

    public static boolean isSupported() {
        return CheckConnection.check();
    }
}
