/*
 * Marker event that extends UpdateEvent and carries no data.
 */
package ru.prinoto.stickman.features.editor.events;

public class ScenePropsEvent extends UpdateEvent {
}
