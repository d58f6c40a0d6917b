package ru.prinoto.stickman.units;

/**
 * Extra data of a unit kept in its UnitState, such as the text of a speech bubble. toString gives
 * the text form that readFromString reads back.
 */
public abstract class AbstractMeta {

    /**
     * Deep copy, made whenever the state holding this meta is copied
     */
    abstract AbstractMeta copy();

    /**
     * Fills this meta from its text form
     */
    public abstract void readFromString(String str);
}
