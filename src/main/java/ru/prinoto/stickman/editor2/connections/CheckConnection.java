package ru.prinoto.stickman.editor2.connections;

import com.lansatro.commons.utils.StaticContextHolder;

/**
 * Tells whether the host application has connected the editors: the static context is set and
 * the editor settings are published through SceneConnection.
 */
public class CheckConnection {

    public static boolean check() {
        return StaticContextHolder.mCtx != null
                && SceneConnection.instance().settings != null;
    }
}
