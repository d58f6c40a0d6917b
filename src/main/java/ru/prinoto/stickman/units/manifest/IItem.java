/*
 * Empty marker type with no members; Item implements it.
 */
package ru.prinoto.stickman.units.manifest;

public interface IItem {
}
