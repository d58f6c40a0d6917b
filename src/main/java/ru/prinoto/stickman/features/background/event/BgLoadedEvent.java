/*
 * Empty event class with no fields; only its type carries meaning.
 */
package ru.prinoto.stickman.features.background.event;

public class BgLoadedEvent {
}
