/*
 * Has no fields; only its type carries meaning as an event.
 */
package ru.prinoto.stickman.features.backup;

public class OnBackupCreatedEvent {
}
