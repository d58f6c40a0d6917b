package ru.prinoto.stickman.features.landing.onboarding;

import presenter.PresenterOptions;
import ru.prinoto.stickman.features.editor.widgets.StickmanView;
import ru.prinoto.stickman.features.editor.widgets.presenters.DrawingConfig;
import ru.prinoto.stickman.features.editor.widgets.presenters.SVPresenter;
import ru.prinoto.stickman.units.Unit;

/**
 * Brings the pick screen's preview up to date with its presenter's options: the scene fitted to
 * the view, the background drawn or not, the sword selected while highlights show, and a redraw.
 */
public class PreviewUpdater implements Runnable {

    private final OBPickItem.PreviewFragment mFragment;

    public PreviewUpdater(OBPickItem.PreviewFragment fragment) {
        mFragment = fragment;
    }

    @Override
    public void run() {
        StickmanView view = mFragment.stickmanView;
        if (view == null || mFragment.presenter == null || view.mStickmanPresenter == null) {
            return;
        }
        SVPresenter presenter = view.mStickmanPresenter;
        PresenterOptions options = mFragment.presenter.options;
        DrawingConfig config = presenter.getDrawingConfig();
        config.mNoBackground = !options.drawBackground;
        config.mIsPreview = !options.touchEnabled;
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            OBInterpolation.fitToView(view);
        }
        presenter.onViewAttached(view);
        Unit sword = mFragment.findSwordUnit();
        if (options.showHighlights && sword != null) {
            presenter.onSelectByNameRequested(sword.getName());
        }
        view.redraw();
    }
}
