/*
 * Declares Presenter, a public class with no fields, methods or behaviour.
 */
package ru.prinoto.stickman.features.landing;

public class Presenter {

}
