package ru.prinoto.stickman;

public interface BasePresenter<T extends BaseView> {

    /**
     * Binds the presenter to a view.
     *
     * @param view the view associated with this presenter
     */
    void attachView(T view);

    /**
     * Detaches the view from this presenter.
     */
    void detachView();

    T getView();

    /**
     * A view counts as attached exactly when getView is non-null, so detachView must make getView
     * return null.
     */
    default boolean isViewAttached() {
        return getView() != null;
    }

}
