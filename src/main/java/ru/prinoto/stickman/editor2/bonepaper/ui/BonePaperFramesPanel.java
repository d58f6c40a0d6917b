/*
 * A side panel showing a vertical RecyclerView of frames, backed by a FrameAdapter and a
 * drag-reorder ItemTouchHelper that are both given this panel. A rearranging flag picks between a
 * compact and an expanded width taken from dimension resources. Changes to that flag or to the
 * frame list re-apply the width and refresh the adapter. Rearranging is only allowed while
 * frameModel holds more than one frame, and the whole panel ignores touches while disabled.
 */
package ru.prinoto.stickman.editor2.bonepaper.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import reorder.ReorderCallback;

import com.lansatro.animation2.R;

import colors.ColorUtils;

import panels.PanelCallback;

import frames.FrameModel;

import adapters.FrameAdapter;

public final class BonePaperFramesPanel extends FrameLayout {

    public final int compactWidth;
    public final int expandedWidth;
    public final int panelColor;
    public final int textColor;

    public final FrameAdapter adapter;

    public final ItemTouchHelper touchHelper;

    public PanelCallback panelCallback;

    public FrameModel frameModel;

    public boolean rearranging;

    public BonePaperFramesPanel(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        rearranging = false;

        setBackgroundResource(R.drawable.kurwa_states_panel_bg);

        compactWidth = getResources().getDimensionPixelSize(R.dimen.kurwa_states_panel_width_compact);
        expandedWidth = getResources().getDimensionPixelSize(R.dimen.kurwa_states_panel_width_expanded);

        panelColor = getResources().getColor(R.color.dark_grey_heavy_shade);
        // The text color is derived from the panel color, and both are public fields.
        textColor = ColorUtils.contrastColor(panelColor);

        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        recyclerView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        // With clipping off, items stay visible while they scroll through the panel's padding
        // area.
        recyclerView.setClipToPadding(false);

        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        adapter = new FrameAdapter(this, 2);
        recyclerView.setAdapter(adapter);

        touchHelper = new ItemTouchHelper(new ReorderCallback(this));
        touchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Rounds to the nearest pixel, e.g. 12dp at density 2.75 gives 33px.
     */
    public static int dpToPx(BonePaperFramesPanel panel, float value) {
        return Math.round(value * panel.getResources().getDisplayMetrics().density);
    }

    /**
     * Static entry point to the private setRearrangeMode.
     */
    public static void applyRearrangeMode(BonePaperFramesPanel panel, boolean enabled) {
        panel.setRearrangeMode(enabled);
    }

    public final void updateWidth() {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // Until the panel has been added to a parent it has no layout params, so the width is
        // applied on a later call instead.
        if (layoutParams == null) {
            return;
        }
        int targetWidth = rearranging ? expandedWidth : compactWidth;
        // The width is reassigned only when it differs, which avoids a needless layout pass.
        if (layoutParams.width != targetWidth) {
            layoutParams.width = targetWidth;
            setLayoutParams(layoutParams);
        }
    }

    private void setRearrangeMode(boolean enabled) {
        // rearranging only makes sense with more than one frame
        boolean targetState = enabled && frameModel != null && frameModel.frames.size() > 1;
        if (rearranging == targetState) {
            // Even when the state is unchanged, the width is re-applied, which covers an earlier
            // call made before layout params existed.
            updateWidth();
            return;
        }
        rearranging = targetState;
        updateWidth();
        adapter.notifyDataSetChanged();
    }

    public final void onItemsChanged() {
        // Deleting frames down to one while rearranging leaves rearrange mode. Otherwise only the
        // width is refreshed, and the adapter is notified in both cases.
        if (frameModel != null && frameModel.frames.size() <= 1 && rearranging) {
            setRearrangeMode(false);
        } else {
            updateWidth();
        }
        adapter.notifyDataSetChanged();
    }

    public final void cancelRearrange() {
        if (rearranging) {
            setRearrangeMode(false);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // While disabled, every event is consumed without being dispatched, so the RecyclerView
        // and the reorder helper receive nothing and the touch does not fall through to views
        // behind the panel.
        if (!isEnabled()) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

}
