/*
 * Empty class whose instances SkeletonCacheImpl's frame cache builds through a supplier.
 */
package ru.prinoto.stickman.editor2.skeleton.cache;

public class BonepicCachedEvent {}
