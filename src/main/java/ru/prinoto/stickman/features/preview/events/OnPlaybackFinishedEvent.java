/*
 * Holds no data; only its type carries meaning, marking that playback finished.
 */
package ru.prinoto.stickman.features.preview.events;

public class OnPlaybackFinishedEvent {
}
