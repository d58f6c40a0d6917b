/*
 * Dispatches a click by its kind to the bone paper screen, reading and changing the activity's
 * canvas, document, history and panels directly. Most branches end by refreshing the controls or
 * invalidating the canvas, so the screen follows the new state.
 */
package mu;

import android.content.Intent;
import android.view.View;

import appcore.AppContext;

import nu.TransformState;

import ru.prinoto.stickman.editor2.bonepaper.BonePaperActivity;
import ru.prinoto.stickman.features.assetslibrary.AssetsLibraryActivity;

import tu.ImageLibrary;

/**
 * The bone paper's buttons and menu items: 0 cancel placement, 1 mask, 2 transform, 3 add image,
 * 4 vector editor, 5 frames, 6 menu, 7 menu backdrop, 8 undo, 9 redo, 10 apply, 11 onion.
 */
public class ClickHandler implements View.OnClickListener {

    private final BonePaperActivity mActivity;
    private final int mKind;

    public ClickHandler(BonePaperActivity activity, int kind) {
        mActivity = activity;
        mKind = kind;
    }

    @Override
    public void onClick(View v) {
        BonePaperActivity a = mActivity;
        switch (mKind) {
            case 0:
                // Cancel undoes one level at a time. An open transform overlay is dropped first;
                // only without one are the pending pick and the selection cleared.
                if (a.canvas.hasTransform()) {
                    a.canvas.clearTransformOverlay();
                } else {
                    a.actionHandler.pendingPick = null;
                    a.canvas.clearSelection();
                }
                a.updateControls();
                break;
            case 1:
                if (a.document == null) return;
                // The mask button toggles: with a mask set it removes it, otherwise it builds one
                // from what the layer holds now.
                if (a.document.mask != null) {
                    a.document.clearMask();
                } else {
                    a.document.setMaskFromLayer();
                }
                a.updateMaskLabel();
                a.setSideMenuVisible(false);
                a.canvas.invalidate();
                break;
            case 2:
                if (!BonePaperActivity.isEditable(a)) return;
                a.setSideMenuVisible(false);
                // The overlay takes its corners and origin from the document as it is at this
                // moment.
                a.canvas.transformOverlay = new TransformState(a.canvas, a.document);
                a.canvas.invalidate();
                a.updateControls();
                break;
            case 3:
                if (!BonePaperActivity.isEditable(a)) return;
                a.setSideMenuVisible(false);
                ImageLibrary.INSTANCE.connect();
                AppContext.startForResult(a, AssetsLibraryActivity.createPickIntent(a, false), 4102);
                break;
            case 4: {
                // The vector editor of bone pictures is FingerPaint; it answers the same caller.
                a.setSideMenuVisible(false);
                Intent in = new Intent(a, ru.prinoto.stickman.editor2.fingerpaint.FingerPaint.class);
                in.putExtra(ru.prinoto.stickman.editor2.fingerpaint.FingerPaint.EXTRA_BONEPIC_ID, a.getIntent().getLongExtra("bonepic_id", -1));
                in.putExtra(ru.prinoto.stickman.editor2.fingerpaint.FingerPaint.EXTRA_BONEPIC_LENGTH, a.boneHintLength);
                // FLAG_ACTIVITY_FORWARD_RESULT passes the editor's result to whatever started this
                // screen, which then finishes. A missing bonepic_id extra is sent as -1.
                in.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                a.startActivity(in);
                a.finish();
                break;
            }
            case 5: {
                boolean show = a.framesCheckBox.isChecked();
                // History is synced before the frames panel is shown, so the panel lists the
                // current state; hiding the panel skips the sync.
                if (show && a.document != null) {
                    a.paperHistory.sync(a.document);
                }
                a.framesPanel.setVisibility(show ? View.VISIBLE : View.GONE);
                a.framesPanel.onItemsChanged();
                break;
            }
            case 6:
                a.setSideMenuVisible(!a.maskMode);
                break;
            case 7:
                a.setSideMenuVisible(false);
                break;
            case 8:
            case 9:
                if (a.document == null) return;
                // Undo and redo return false when nothing changed, such as during a fill, with a
                // live stroke, or on an empty stack. Only then are the history sync and the
                // changed flag skipped; controls and canvas refresh either way.
                if (mKind == 8 ? a.document.undo() : a.document.redo()) {
                    a.paperHistory.sync(a.document);
                    a.documentChanged = true;
                    a.refreshPanelIfChanged();
                }
                a.updateControls();
                a.canvas.invalidate();
                break;
            case 10:
                // Apply places a floating selection first. Without one it saves, unless a
                // transform overlay is open, in which case the tap does nothing.
                if (a.canvas.hasSelection()) {
                    a.actionHandler.placeSelection();
                } else if (!a.canvas.hasTransform()) {
                    a.actionHandler.save();
                }
                break;
            case 11:
                // The onion setting moves to its next state and is bound again to the canvas,
                // history and background mode.
                a.paperConfig.cycle();
                a.paperConfig.bind(a.canvas, a.paperHistory, a.backgroundMode);
                a.canvas.invalidate();
                break;
            default:
                // Any kind outside 0 to 11 throws rather than being ignored.
                throw new IllegalStateException("kind " + mKind);
        }
    }
}
