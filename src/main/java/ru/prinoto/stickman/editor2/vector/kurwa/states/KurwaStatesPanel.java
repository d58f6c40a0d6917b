/*
 * A side panel that shows the history's states in a RecyclerView and opens or collapses by
 * animating its own layout width together with its alpha. refreshStates rebuilds the adapter's
 * items from the history state list. setPanelVisibleAnimated opens the panel from zero width to
 * the compact or expanded width, or collapses it to zero and then runs a PanelRunnable. The
 * visible flag and the single widthAnimator are shared between these calls; starting a new
 * animation always cancels the previous one.
 */
package ru.prinoto.stickman.editor2.vector.kurwa.states;

import statemodel.StateList;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import statespanel.Collapsible;
import statespanel.StatesListener;
import statespanel.StatesAdapter;
import statespanel.PanelRunnable;
import statespanel.EndListener;

import history.HistoryManager;

import holder.StateListHolder;

import com.lansatro.animation2.R;

import java.util.LinkedList;

public class KurwaStatesPanel extends FrameLayout implements StatesListener, Collapsible {

    public final RecyclerView list;
    public final int compactWidth;
    public final int expandedWidth;
    /**
     * Stays null until assigned from outside; refreshStates and the width choice both check for
     * null.
     */
    public StatesAdapter adapter;
    public RecyclerView.ItemDecoration decor;
    /**
     * Tracks the requested state rather than the current visibility, so it flips as soon as a
     * collapse starts.
     */
    public boolean visible;
    public ValueAnimator widthAnimator;

    public KurwaStatesPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        View root = LayoutInflater.from(context).inflate(R.layout.states_list, this, true);
        list = root.findViewById(R.id.recyclerView);

        compactWidth = getResources().getDimensionPixelSize(R.dimen.kurwa_states_panel_width_compact);
        expandedWidth = getResources().getDimensionPixelSize(R.dimen.kurwa_states_panel_width_expanded);
        // Инициализируем видимость панели из фактического состояния View.
        visible = getVisibility() == View.VISIBLE;

        // Posted, so the runnable runs on the UI thread after the constructor has returned.
        post(new PanelRunnable(this, 1));
    }

    public static void applyCompactWidth(KurwaStatesPanel panel) {
        panel.setPanelWidth(panel.compactWidth);
    }

    // Прячет панель после сворачивания и возвращает исходные ширину и прозрачность.
    public static void hideAfterCollapse(KurwaStatesPanel panel) {
        panel.setVisibility(View.GONE);
        panel.setPanelWidth(panel.compactWidth);
        panel.setAlpha(1.0F);
    }

    public final void refreshStates() {
        StatesAdapter adapter = this.adapter;
        if (adapter != null) {
            LinkedList items = adapter.items;
            items.clear();
            // Each cast throws ClassCastException if the history, holder or list is of another
            // type.
            items.addAll(((StateList) ((StateListHolder) ((HistoryManager) adapter.host.history).holder).stateList).getStates());
            // Завершающий пустой элемент списка.
            items.add(null);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Открывает/сворачивает панель с анимацией ширины.
     */
    public void setPanelVisibleAnimated(boolean visibleNow) {
        // Repeated calls with the same value do nothing, so a running animation is not restarted.
        if (visible == visibleNow) return;
        visible = visibleNow;

        if (visibleNow) {
            setVisibility(View.VISIBLE);
            // An expanded adapter opens to expandedWidth; otherwise, or with no adapter, the panel
            // opens to compactWidth.
            int expanded = (adapter != null) && adapter.expanded ? expandedWidth : compactWidth;
            setPanelWidth(0);
            setAlpha(0f);
            animateWidth(expanded, null, 0f, 1f);
        } else {
            // Collapsing also clears the adapter's expanded flag, so the next open uses
            // compactWidth.
            if (adapter != null && adapter.expanded) {
                adapter.expanded = false;
                adapter.notifyDataSetChanged();
            }
            // The fade starts from the current alpha, so a collapse that interrupts an opening
            // fade carries on from the alpha reached so far.
            float startAlpha = getAlpha();
            animateWidth(0, new PanelRunnable(this, 0), startAlpha, 0f);
        }
    }

    /**
     * Does nothing before layout params exist, and skips setLayoutParams when the width is
     * unchanged, which avoids an extra layout pass.
     */
    private void setPanelWidth(int width) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp == null) return;
        if (lp.width != width) {
            lp.width = width;
            setLayoutParams(lp);
        }
    }

    public final void animateWidth(final int target, PanelRunnable onEnd, final float startAlpha, final float endAlpha) {
        // The start is the width in the layout params, or else the last laid-out width, or
        // compactWidth if the view has none yet. When from == target, the width and alpha are
        // set at once with no animation.
        if (widthAnimator != null) {
            // Cancelled so that two animators never write the width at the same time.
            widthAnimator.cancel();
        }
        ViewGroup.LayoutParams startLp = getLayoutParams();
        int from = startLp != null && startLp.width >= 0 ? startLp.width : (getWidth() > 0 ? getWidth() : compactWidth);
        if (from == target) {
            setPanelWidth(target);
            setAlpha(endAlpha);
            if (onEnd != null) onEnd.run();
            return;
        }
        widthAnimator = ValueAnimator.ofInt(from, target);
        widthAnimator.setDuration(170L);
        widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animationUpdate) {
                setPanelWidth((int)animationUpdate.getAnimatedValue());
                // Alpha follows the animated fraction linearly. For example, going from 0 to 1, a
                // fraction of 0.5 gives an alpha of 0.5.
                setAlpha(startAlpha + (endAlpha - startAlpha) * animationUpdate.getAnimatedFraction());
            }
            
        });
        if (onEnd != null) {
            // onEnd is attached only to this animator, so it runs once that animator finishes.
            widthAnimator.addListener(new EndListener(onEnd, 0));
        }
        widthAnimator.start();
    }
}
