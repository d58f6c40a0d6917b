/*
 * Empty event type with no fields or methods; ScenePropsEvent extends it.
 */
package ru.prinoto.stickman.features.editor.events;

public class UpdateEvent {
}
