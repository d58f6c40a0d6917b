/*
 * Eagerly created singleton that holds the host's implementations of the editor callbacks; its
 * public fields stay null until the host assigns them.
 */
package ru.prinoto.stickman.editor2.connections;

public class SceneConnection {

    private static SceneConnection instance = new SceneConnection();

    public static SceneConnection instance() {
        return instance;
    }

    public ICurrentScene currentScene;
    public EditorSettings settings;
    public IPurchase purchase;
    public IDialogs dialogs;
    public IManifest manifest;
}
