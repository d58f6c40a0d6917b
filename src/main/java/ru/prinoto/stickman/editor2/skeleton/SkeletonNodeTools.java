/*
 * Provides a vertical panel of node-editing buttons; each click listener carries a code that ends
 * up in runCommand. runCommand works on the SkeletonActivity reached through the command listener,
 * the activity's editView selection, and the shared SkeletonModel.instance graph. After mapping
 * the code through CommandCodes.ordinal, it moves the selected node, deletes it, opens its
 * properties dialog, starts a bone split, or turns bone-create hold mode on or off. Every command
 * first closes open popups, and all except raw code 5 also cancel any split in progress.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lansatro.animation2.R;

import popup.DialogDismissCallback;

import validation.BoneValidator;

import java.util.Iterator;

import skeletonui.PointApplyListener;
import skeletonui.DialogKeyListener;
import skeletonui.UpdateRunnable;
import skeletonui.SkeletonActivityCommands;
import skeletonui.NodeClickListener;
import skeletonui.NodeCommandListener;
import skeletonui.AttachTypeListener;
import skeletonui.KinematicRoleListener;

import skeletonmodel.BoneGeometry;
import skeletonmodel.SplitTarget;
import ru.prinoto.stickman.editor2.skeleton.model.EditEdge;
import ru.prinoto.stickman.editor2.skeleton.model.EditPoint;
import ru.prinoto.stickman.editor2.skeleton.model.EditUnit;
import ru.prinoto.stickman.editor2.skeleton.model.UnitDrawingScene;

import com.afollestad.materialdialogs.MaterialDialog;

import splitting.NodeToolsState;

import appcore.AppContext;

public class SkeletonNodeTools extends LinearLayout {
    /**
     * Stays null until setCommandListener is called; while it is null, runCommand does nothing.
     */
    public NodeCommandListener commandListener;
    public static final int NODE_TOOLS_DEFAULT = 0;
    public final Button propsButton;
    public final Button boneButton;
    public final Button moveDownButton;
    public final Button moveUpButton;
    public final Button deleteButton;
    public final Button splitButton;

    /**
     * The button codes 0 to 4 are the values handed to runCommand through NodeClickListener. The
     * bone button uses a touch listener rather than a click listener.
     */
    public SkeletonNodeTools(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 0);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.skeleton_node_tools, this, true);
        this.boneButton = (Button) findViewById(R.id.skeleton_bone);
        this.propsButton = (Button) findViewById(R.id.editor_node_props);
        this.splitButton = (Button) findViewById(R.id.editor_split_node);
        this.deleteButton = (Button) findViewById(R.id.editor_delete_node);
        this.moveDownButton = (Button) findViewById(R.id.editor_move_down);
        this.moveUpButton = (Button) findViewById(R.id.editor_move_up);
        this.moveUpButton.setOnClickListener(new NodeClickListener(this, 0));
        this.moveDownButton.setOnClickListener(new NodeClickListener(this, 1));
        this.deleteButton.setOnClickListener(new NodeClickListener(this, 2));
        this.propsButton.setOnClickListener(new NodeClickListener(this, 3));
        this.splitButton.setOnClickListener(new NodeClickListener(this, 4));
        this.boneButton.setOnTouchListener((v, e) -> { if (e.getActionMasked() == MotionEvent.ACTION_DOWN) runCommand(5); else if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) runCommand(6); return false; });
    }

    /**
     * Like the draw tools, this casts the listener to SkeletonActivityCommands to reach the
     * activity, so other implementations would throw here.
     */
    public final void runCommand(int command) {
        NodeCommandListener listener = this.commandListener;
        if (listener != null) {
            SkeletonActivity activity = ((SkeletonActivityCommands) listener).activity;
            activity.closePopups();
            // Raw code 5 is exempt, so entering bone-create hold mode keeps a split that is
            // already under way.
            if (command != 5) {
                activity.splitController.cancelSplit();
            }
            switch (command) {
                case 0:
                    activity.moveSelectedNode(true);
                    return;
                case 1:
                    activity.moveSelectedNode(false);
                    return;
                case 2:
                    EditPoint activePoint2 = activity.mEditor.selectedPoint;
                    // Only a selected point that is not attached can be deleted. The undo state is
                    // saved before the graph changes so the deletion can be reverted.
                    if (activePoint2 != null && !activePoint2.isBase()) {
                        UnitDrawingScene.getInstance().writeUndo();
                        EditUnit g = UnitDrawingScene.getInstance().unit();
                        g.markDescendantsAsDeleted(activity.mEditor.selectedPoint);
                        // Both sweeps use the iterators' own remove to drop entries flagged as
                        // removed without a ConcurrentModificationException. Each removed point is
                        // also unlinked from its parent's children, so no dangling child
                        // references remain.
                        Iterator<EditPoint> it = g.mPoints.iterator();
                        while (it.hasNext()) {
                            EditPoint ep = it.next();
                            if (ep.mDeleted) {
                                ep.getParent().mDescendants.remove(ep);
                                it.remove();
                            }
                        }
                        Iterator<EditEdge> it2 = g.mEdges.iterator();
                        while (it2.hasNext()) {
                            if (it2.next().mDeleted) {
                                it2.remove();
                            }
                        }
                        // The graph is rebuilt only after both collections have been pruned, so it
                        // sees the final set of points and links.
                        g.setParentsAndDescendants();
                        activity.mEditor.onPointsChanged();
                    }
                    // The redraw and change notification run even when nothing was deleted.
                    activity.mEditor.invalidate();
                    activity.onSkeletonChanged();
                    return;
                case 3:
                    // The properties dialog opens only when a point is selected. Its controls are
                    // first set from the point's current fields, and the apply listener writes
                    // them back.
                    EditPoint pointToEdit = activity.mEditor.getSelectedPoint();
                    if (pointToEdit != null) {
                        UpdateRunnable nullifyRunnable = new UpdateRunnable(activity);
                        View view = LayoutInflater.from(activity).inflate(R.layout.edit_point_dialog_new, (ViewGroup) null);
                        RadioButton noAttach = (RadioButton) view.findViewById(R.id.point_settings_attach_type_none);
                        RadioButton masterAttach = (RadioButton) view.findViewById(R.id.point_settings_attach_type_master);
                        RadioButton slaveAttach = (RadioButton) view.findViewById(R.id.point_settings_attach_type_slave);
                        CheckBox fixCheckBox = (CheckBox) view.findViewById(R.id.point_settings_is_fixed);
                        CheckBox faceCheckBox = (CheckBox) view.findViewById(R.id.point_settings_faceable);
                        RadioButton noneKinematicRole = (RadioButton) view.findViewById(R.id.point_settings_kinematic_none);
                        RadioButton rotationButton = (RadioButton) view.findViewById(R.id.point_settings_kinematic_start);
                        RadioButton rotationStopButton = (RadioButton) view.findViewById(R.id.point_settings_kinematic_stop);
                        CheckBox stretchCheckBox = (CheckBox) view.findViewById(R.id.point_settings_stretchable);
                        view.findViewById(R.id.point_settings_stop_kinematics).setVisibility(GONE);
                        // For an attached point, the fixed, face and kinematic options are
                        // disabled with alternate labels. The slave attach option is enabled only
                        // for attached points.
                        fixCheckBox.setEnabled(!pointToEdit.isBase());
                        fixCheckBox.setText(pointToEdit.isBase() ? R.string.point_fixed_disabled : R.string.point_fixed);
                        fixCheckBox.setChecked(pointToEdit.mFixed);
                        faceCheckBox.setEnabled(!pointToEdit.isBase());
                        faceCheckBox.setChecked("head".equals(pointToEdit.mSemanticName));
                        slaveAttach.setEnabled(pointToEdit.isBase());
                        slaveAttach.setText(pointToEdit.isBase() ? R.string.att_sett_slave : R.string.att_sett_slave_disabled);
                        noneKinematicRole.setEnabled(!pointToEdit.isBase());
                        rotationButton.setEnabled(!pointToEdit.isBase());
                        rotationStopButton.setEnabled(!pointToEdit.isBase());
                        // An attached point always shows the "none" kinematic role. Otherwise
                        // kinematicStart wins over kinematicStop, and if neither is set, "none" is
                        // checked.
                        if (pointToEdit.isBase()) {
                            noneKinematicRole.setChecked(true);
                        } else if (pointToEdit.mKinematicStart) {
                            rotationButton.setChecked(true);
                        } else if (pointToEdit.mKinematicStop) {
                            rotationStopButton.setChecked(true);
                        } else {
                            noneKinematicRole.setChecked(true);
                        }
                        stretchCheckBox.setText(R.string.point_stretchable);
                        stretchCheckBox.setChecked(pointToEdit.mStretchable);
                        // attachType 1 checks master, 2 checks slave, and any other value checks
                        // none.
                        if (pointToEdit.mAttachable == 1) {
                            masterAttach.setChecked(true);
                        } else if (pointToEdit.mAttachable == 2) {
                            slaveAttach.setChecked(true);
                        } else {
                            noAttach.setChecked(true);
                        }
                        // One listener instance is shared by all three attach radio buttons, so it
                        // sees every change among them.
                        AttachTypeListener attListener = new AttachTypeListener(noAttach, masterAttach, slaveAttach);
                        noAttach.setOnCheckedChangeListener(attListener);
                        masterAttach.setOnCheckedChangeListener(attListener);
                        slaveAttach.setOnCheckedChangeListener(attListener);
                        RadioGroup kinGroup = (RadioGroup) view.findViewById(R.id.point_settings_kinematic_role);
                        // The same runnable reacts to changes in the fixed checkbox and the
                        // kinematic group. It is also run once up front so the dependent controls
                        // start in a consistent state.
                        Runnable stateRunnable = () -> { boolean free = !pointToEdit.isBase() && !fixCheckBox.isChecked(); rotationButton.setEnabled(free); rotationStopButton.setEnabled(free); stretchCheckBox.setEnabled(free && !rotationStopButton.isChecked()); };
                        fixCheckBox.setOnCheckedChangeListener((b, checked) -> stateRunnable.run());
                        kinGroup.setOnCheckedChangeListener(new KinematicRoleListener(stateRunnable));
                        stateRunnable.run();
                        View helpView = LayoutInflater.from(activity).inflate(R.layout.points_help, (ViewGroup) null);
                        PopupWindow pw = new PopupWindow(helpView);
                        // The help popup uses WRAP_CONTENT (-2) width and MATCH_PARENT (-1)
                        // height.
                        pw.setWindowLayoutMode(-2, -1);
                        pw.setOutsideTouchable(false);
                        MaterialDialog.Builder fontDlg = new MaterialDialog.Builder(activity);
                        fontDlg.customView(view, true);
                        fontDlg.backgroundColor(activity.getResources().getColor(R.color.medium_grey));
                        // Title and content text are set to -1, which as ARGB is opaque white, to
                        // stand out against the medium grey background.
                        fontDlg.titleColor(-1);
                        fontDlg.contentColor(-1);
                        fontDlg.positiveColor(activity.getResources().getColor(R.color.bright_green));
                        fontDlg.positiveText(R.string.apply);
                        // Nothing is written to the point until the user presses the apply button,
                        // which hands all the controls to PointApplyListener.
                        fontDlg.onPositive(new PointApplyListener(pointToEdit, rotationButton, rotationStopButton, fixCheckBox, faceCheckBox, noAttach, masterAttach, stretchCheckBox));
                        fontDlg.dismissListener(d -> nullifyRunnable.run());
                        fontDlg.neutralColor(activity.getResources().getColor(R.color.light_grey));
                        fontDlg.neutralText(R.string.help);
                        fontDlg.onNeutral(new DialogDismissCallback(pw));
                        // With both autoDismiss and cancelable off, the dialog is not closed by a
                        // button press on its own or by touches outside it. Key events go to
                        // DialogKeyListener along with the help popup.
                        fontDlg.autoDismiss(false);
                        fontDlg.cancelable(false);
                        fontDlg.show().setOnKeyListener(new DialogKeyListener(pw));
                    }
                    // The tools panel is hidden after the dialog is built, whether or not a point
                    // was selected.
                    activity.closePopups();
                    activity.mEditor.invalidate();
                    activity.onSkeletonChanged();
                    return;
                case 4:
                    // The split controller's before-action runs before any checks, so it happens
                    // even when the split is then rejected.
                    NodeToolsState ntState = activity.splitController;
                    ((UpdateRunnable) ntState.beforeSplitAction).run();
                    EditView editor = (EditView) ntState.editView;
                    SplitTarget splitTarget = (SplitTarget) ntState.splitTarget;
                    EditPoint splitFrom = editor.selectedPoint;
                    // A split starts only from a selected, unattached point whose bone passes
                    // BoneValidator.isSplittable. Any other case ends at the "too short" toast.
                    if (splitFrom != null && !splitFrom.isBase()) {
                        UnitDrawingScene model = UnitDrawingScene.getInstance();
                        EditEdge src = model.unit().getUpperEdgeOf(splitFrom);
                        if (BoneValidator.isSplittable(src)) {
                            float boneLengthPx = src.getLength();
                            float maxOffsetT = 0.5f;
                            // The split position t starts at 0.5. For bones longer than 20 px it
                            // is clamped using 10 px of padding per end: a 100 px bone gives pad
                            // 0.1, max(0.5, 0.1) = 0.5 and min(0.5, 0.9) = 0.5.
                            if (boneLengthPx > 20.0f) {
                                float edgePaddingT = 10.0f / boneLengthPx;
                                maxOffsetT = Math.min(Math.max(0.5f, edgePaddingT), 1.0f - edgePaddingT);
                            }
                            // This is the split point's distance along the bone in pixels; for
                            // example, 100 px × 0.5 = 50 px.
                            float minOffsetPx = boneLengthPx * maxOffsetT;
                            float tipOffsetPx;
                            DisplayFrame ts;
                            // The texture path is used only when the bone is textured and its
                            // cached state is non-empty with a live, unrecycled bitmap. Otherwise
                            // the untextured estimate below is used.
                            if (!src.hasNoPicture() && (ts = model.getPictureCache().getFrontFrame(src.getBonePictureId())) != null && ts != DisplayFrame.stub() && ts.bitmap != null && !ts.bitmap.isRecycled()) {
                                // The scale is clamped to at least 1 so the later division by
                                // tiles can never divide by zero.
                                int tiles = 1;
                                Bitmap bitmap = ts.bitmap;
                                float physicalBoneHalfPx = ts.xpad;
                                float logicalBoneWidthPx = boneLengthPx * tiles;
                                // Starting guess for the body thickness: 18% of the tiled width,
                                // clamped to the range 8 to 60. With a 100 px bone and 2 tiles
                                // this is 200 × 0.18 = 36.
                                float estimatedBodyPx = Math.min(Math.max(logicalBoneWidthPx * 0.18f, 8.0f), 60.0f);
                                int textureW = bitmap.getWidth();
                                int textureH = bitmap.getHeight();
                                // Maps the split point into texture pixels. With offset 5, 2 tiles
                                // and a 50 px split distance, this gives 2 × 5 + 50 × 2 = 110.
                                int centerX = Math.round(tiles * physicalBoneHalfPx + minOffsetPx * tiles);
                                // The bounds check keeps getPixels from reading outside the
                                // bitmap. If the column falls off the texture, the 18% estimate is
                                // kept.
                                if (textureW >= 1 && textureH >= 1 && centerX >= 0 && centerX < textureW) {
                                    // Measure the opaque vertical span of the texture column at the split point.
                                    int[] columnPixels = new int[textureH];
                                    // A stride of 1 and a width of 1 copy a single column, top to
                                    // bottom, into an array of textureH entries.
                                    bitmap.getPixels(columnPixels, 0, 1, centerX, 0, 1, textureH);
                                    int minY = -1;
                                    int maxY = -1;
                                    for (int y = 0; y < textureH; y++) {
                                        // The unsigned shift by 24 isolates the alpha byte. Pixels
                                        // with alpha above 16 count as opaque, and minY and maxY
                                        // record the first and last such rows.
                                        if ((columnPixels[y] >>> 24) > 16) {
                                            if (minY == -1) {
                                                minY = y;
                                            }
                                            maxY = y;
                                        }
                                    }
                                    // A column with no opaque pixel leaves minY at -1, and the
                                    // earlier estimate stays in place.
                                    if (minY != -1 && maxY >= minY) {
                                        float plausibleBodyPx = Math.min(Math.max(logicalBoneWidthPx / 2.0f, 8.0f), 120.0f);
                                        float widthPx = maxY - minY + 1;
                                        // Half the opaque span, clamped to between 8 and the
                                        // plausible bound (half the tiled width, limited to 8 to
                                        // 120). Rows 30 to 69 give a span of 40, so 20, which is
                                        // within 8 to 100 for a 200 px tiled width.
                                        estimatedBodyPx = Math.min(Math.max(widthPx / 2.0f, 8.0f), Math.max(8.0f, plausibleBodyPx));
                                    }
                                }
                                // The estimate is divided by tiles to turn it back into per-bone
                                // pixels, so 20 over 2 tiles passes 10.
                                tipOffsetPx = BoneGeometry.computeOffset(estimatedBodyPx / tiles, boneLengthPx);
                            } else {
                                // Without a usable texture, the thickness is 18% of the bone
                                // length clamped to 8 to 60; a 100 px bone gives 18.
                                tipOffsetPx = BoneGeometry.computeOffset(Math.min(Math.max(boneLengthPx * 0.18f, 8.0f), 60.0f), boneLengthPx);
                            }
                            // The guide is built from the bone's current end positions, and
                            // splitGuideMoved is reset so the new guide starts unmoved before the
                            // split panel and after-action are shown.
                            editor.splitGuide = new BoneGeometry(src.mStart, src.mEnd, maxOffsetT, tipOffsetPx, splitTarget);
                            editor.splitGuideMoved = false;
                            editor.invalidate();
                            ntState.showSplitControls();
                            ((LinearLayout) ntState.splitPanel).setVisibility(VISIBLE);
                            ((UpdateRunnable) ntState.afterSplitAction).run();
                            return;
                        }
                    }
                    AppContext.showToast(R.string.skeleton_split_too_short, 2);
                    return;
                case 5:
                    // Hold mode is turned on together with its banner, and case 6 turns both off,
                    // so the banner's visibility follows the mode.
                    activity.mEditor.setBoneCreateHoldMode(true);
                    activity.bannerView.setText(R.string.skeleton_bone_create_hold_banner);
                    activity.bannerView.setVisibility(VISIBLE);
                    return;
                case 6:
                    activity.mEditor.setBoneCreateHoldMode(false);
                    activity.bannerView.setVisibility(GONE);
                    return;
                default:
                    return;
            }
        }
    }

    public void setCommandListener(NodeCommandListener listener) {
        this.commandListener = listener;
    }
}
