package ru.prinoto.stickman.units;

/**
 * The other name of AbstractMeta, used by BubbleMeta and VisemeMeta.
 */
public abstract class BaseMeta extends AbstractMeta {
}
