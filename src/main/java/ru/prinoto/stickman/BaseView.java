/*
 * A view that receives its presenter, of type T, through setPresenter.
 */
package ru.prinoto.stickman;

public interface BaseView<T> {

    void setPresenter(T presenter);

}
