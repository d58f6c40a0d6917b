/*
 * Publishes the info shown for the selected skeleton point as LiveData holding an optional Info,
 * where absent means no selection. The editor reports selection changes, and onPointUpdated looks
 * the point up in the shared scene unit. It posts either a base marker or the length and angle of
 * the point's upper edge. postValue lets these calls come from any thread, with delivery to
 * observers later on the main thread.
 */
package ru.prinoto.stickman.editor2.skeleton;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import ru.prinoto.stickman.editor2.skeleton.model.EditEdge;
import ru.prinoto.stickman.editor2.skeleton.model.EditPoint;
import ru.prinoto.stickman.editor2.skeleton.model.EditUnit;
import ru.prinoto.stickman.editor2.skeleton.model.UnitDrawingScene;

public class SkeletonViewModel extends ViewModel {

    /**
     * When base is true, length and angle are left at 0 and the activity hides the label.
     */
    public static class Info {
        boolean base;
        int length;
        int angle;

        public Info(boolean base, int length, int angle) {
            this.base = base;
            this.angle = angle;
            this.length = length;
        }
    }

    MutableLiveData<Optional<Info>> showBonesInfo = new MutableLiveData<>();

    public SkeletonViewModel() {
       // Starts absent, so the info label is hidden until a point is reported.
       showBonesInfo.postValue(Optional.absent());
    }

    private EditUnit unit() {
        return UnitDrawingScene.getInstance().unit();
    }

    public void onPointUnselected() {
        showBonesInfo.postValue(Optional.absent());
    }

    public void onPointUpdated(int id) {
        EditPoint point = unit().findPointById(id);
        // The id must belong to a point of the current unit; otherwise this throws.
        Preconditions.checkNotNull(point);
        if (point.isBase()) {
            showBonesInfo.postValue(Optional.of(new Info(true, 0, 0)));
        } else {
            EditEdge edge = unit().getUpperEdgeOf(point);
            // Casts truncate toward zero: a length of 87.9 and an angle of -45.6 are posted as 87
            // and -45.
            int length = (int) edge.getLength();
            int angle = (int) edge.getAngle();
            showBonesInfo.postValue(Optional.of(new Info(false, length, angle)));
        }
    }

}
