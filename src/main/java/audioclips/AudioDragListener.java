/*
 * Accepts drags that carry a String sound id and, on drop, hands that id to the activity's
 * addSfxChip.
 */
package audioclips;

import android.content.ClipData;
import android.view.DragEvent;
import android.view.View;

import ru.prinoto.stickman.features.audio.AudioActivity;

/**
 * A palette sound dropped on the scene goes onto the current frame.
 */
public class AudioDragListener implements View.OnDragListener {

    private final AudioActivity mActivity;

    public AudioDragListener(AudioActivity activity) {
        mActivity = activity;
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // Returning false here means this view gets no further events for drags that carry
                // anything else, including their drop.
                return event.getLocalState() instanceof String;
            case DragEvent.ACTION_DROP: {
                String id = (String) event.getLocalState();
                ClipData clip = event.getClipData();
                // When no local-state id is set, the text of the clip's first item is used as the
                // id instead.
                if (id == null && clip != null && clip.getItemCount() > 0) {
                    id = String.valueOf(clip.getItemAt(0).getText());
                }
                if (id == null) {
                    return false;
                }
                mActivity.addSfxChip(id);
                return true;
            }
            default:
                return true;
        }
    }
}
