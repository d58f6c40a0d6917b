/*
 * Declares an empty interface; implementing it requires no methods.
 */
package ru.prinoto.stickman.editor2.data;

public interface IItemRepository {
}
