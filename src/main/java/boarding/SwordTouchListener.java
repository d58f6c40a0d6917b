package boarding;

import android.view.MotionEvent;
import android.view.View;

import presenter.PresenterOptions;
import presenter.StickmanPresenter;
import ru.prinoto.stickman.features.landing.onboarding.OBPickItem;
import ru.prinoto.stickman.features.landing.onboarding.UnitState;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.SlavesRegistry;
import ru.prinoto.stickman.units.Unit;

/**
 * Touches on the pick screen's preview. While touch and drag are on, the view moves the figures as
 * the editor does (a dropped item attaches to a free joint nearby); when a drop leaves the
 * highlighted item on its target, hanging elsewhere than where it started, the presenter's
 * listener is told. Otherwise touches are swallowed.
 */
public class SwordTouchListener implements View.OnTouchListener {

    private final OBPickItem.PreviewFragment mFragment;

    public SwordTouchListener(OBPickItem.PreviewFragment fragment) {
        mFragment = fragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        StickmanPresenter presenter = mFragment.presenter;
        PresenterOptions options = presenter.options;
        if (!options.touchEnabled || !options.dragEnabled) {
            return true;
        }
        v.onTouchEvent(event);
        if (event.getActionMasked() != MotionEvent.ACTION_UP || options.highlights == null) {
            return true;
        }
        Frame frame = presenter.frameSource.get();
        if (!options.highlights.isReached(frame) || presenter.listener == null) {
            return true;
        }
        Unit sword = mFragment.findSwordUnit();
        SlavesRegistry.Attachment now = SlavesRegistry.getAttachment(sword);
        UnitState was = mFragment.initialState;
        if (now.mMasterPointId != was.attachedId || !now.mMasterName.equals(was.attachedTo)) {
            presenter.listener.run();
        }
        return true;
    }
}
