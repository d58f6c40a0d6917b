/*
 * Empty class with no fields or methods, so its type alone is what distinguishes it.
 */
package ru.prinoto.stickman.features.preview.events;

public class OnPlaybackFinishedNaturallyEvent {
}
