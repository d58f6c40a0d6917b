/*
 * Declares an empty class in the slots package, with no members.
 */
package ru.prinoto.stickman.editor2.skeleton.slots;

public class SlotsOperations {
}
