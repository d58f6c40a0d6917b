/*
 * Hosts the four editor panels inflated from main_panel and switches between them, keeping at most
 * one container visible through show and hideAll. The panel fragments are looked up in the hosting
 * activity's support FragmentManager during construction, so the context must be a
 * FragmentActivity whose fragments are already attached. Each show or hide is reported to
 * mPanelShownLiveData and to mButtonsCallback, which must be set before the first show, hideAll,
 * flip or back press. Back presses go first to the visible panel's fragment.
 */
package ru.prinoto.stickman.features.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.MutableLiveData;

import com.lansatro.animation2.R;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.features.editor.widgets.FrameOpsFragment;
import ru.prinoto.stickman.features.editor.widgets.IUpdatable;
import ru.prinoto.stickman.features.editor.widgets.UnitPropertiesFragment;
import ru.prinoto.stickman.features.editor.widgets.itemchooser.ItemChooserFragment;
import ru.prinoto.stickman.features.editor.widgets.presentunits.PresentUnitsFragment;
import ru.prinoto.stickman.units.Unit;

public class Panels extends FrameLayout {

    /**
     * UNIT and PRESENT share the second flag, so one button group covers both panels.
     */
    public interface IButtonsCallback {
        void activate(boolean items, boolean units, boolean ops);
    }

    public enum PANEL {
        NO, ITEMS, UNIT, PRESENT, FRAME
    }

    /**
     * Values are set with postValue, so observers see them later on the main thread, and a false
     * followed quickly by true may arrive only as true.
     */
    public MutableLiveData<Boolean> mPanelShownLiveData = new MutableLiveData<>();

    private ItemChooserFragment mItemsFragment;
    private UnitPropertiesFragment mUnitPropsFragment;
    private PresentUnitsFragment mPresentUnitsFragment;
    private FrameOpsFragment mFrameOpsFragment;

    /**
     * PANEL.NO has no entry in either map, so lookups for it return null.
     */
    private Map<PANEL, Fragment> mFragments = new HashMap<>();
    private Map<PANEL, FrameLayout> mContainers = new HashMap<>();

    public IButtonsCallback mButtonsCallback;

    public Panels(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPanelShownLiveData.postValue(false);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.main_panel, this, true);
        init();

    }

    private FrameLayout get(PANEL panel) {
        return mContainers.get(panel);
    }

    private void init() {
        // The cast fails if the view is inflated with a context that is not a FragmentActivity.
        FragmentManager fm = ((FragmentActivity)getContext()).getSupportFragmentManager();
        mItemsFragment = (ItemChooserFragment) fm.findFragmentById(R.id.items_fragment);
        mUnitPropsFragment = (UnitPropertiesFragment) fm.findFragmentById(R.id.props_fragment);
        mPresentUnitsFragment = (PresentUnitsFragment) fm
                .findFragmentById(R.id.scene_fragment);
        mFrameOpsFragment = (FrameOpsFragment) fm
                .findFragmentById(R.id.frame_ops_fragment);

        mContainers.put(PANEL.ITEMS, (FrameLayout) findViewById(R.id.main_frag_items_cont));
        mContainers.put(PANEL.UNIT, (FrameLayout) findViewById(R.id.main_frag_unit_cont));
        mContainers.put(PANEL.PRESENT, (FrameLayout) findViewById(R.id.main_frag_present_cont));
        mContainers.put(PANEL.FRAME, (FrameLayout) findViewById(R.id.main_frag_frame_cont));

        mFragments.put(PANEL.ITEMS, mItemsFragment);
        mFragments.put(PANEL.UNIT, mUnitPropsFragment);
        mFragments.put(PANEL.PRESENT, mPresentUnitsFragment);
        mFragments.put(PANEL.FRAME, mFrameOpsFragment);

    }

    private void updateButtons() {
        PANEL shown = currentPanel();
        // A non-short-circuit OR is used, which gives the same result as || for these comparisons.
        mButtonsCallback.activate(shown == PANEL.ITEMS, shown == PANEL.UNIT | shown == PANEL.PRESENT,
                shown == PANEL.FRAME);
    }

    public PANEL currentPanel() {
        // HashMap key order is unspecified; if several containers were made visible by other code,
        // which one is returned is arbitrary.
        for (PANEL panel: mContainers.keySet()) {
            if (get(panel).getVisibility() == VISIBLE) {
                return panel;
            }
        }
        return PANEL.NO;
    }

    /**
     * @return if panel was shown
     */
    public boolean flip(PANEL panel) {
        // Calling flip twice with the same panel shows it and then hides everything.
        if (!isShown(panel)){
            show(panel);
            return true;
        } else {
            hideAll();
            return false;
        }
    }

    public void hideAll() {
        // hide all panells
        for (PANEL p: mContainers.keySet()) {
            get(p).setVisibility(GONE);
        }
        updateButtons();
        mPanelShownLiveData.postValue(false);
    }

    public boolean isShown(PANEL panel) {
        // NO is checked first because it has no container to query.
        return panel != PANEL.NO && get(panel).getVisibility() == VISIBLE;
    }

    public boolean onBackPressed() {
        switch (currentPanel()) {
            case NO:
                return false;
            case ITEMS:
                // When the items fragment consumes the back press, the panel stays open; the press
                // counts as handled in both cases.
                boolean intercepted = mItemsFragment.onBackPressed();
                if (!intercepted) {
                    hideAll();
                }
                return true;
            case UNIT:
                if (mUnitPropsFragment.onBackPressed()) {
                    return true;
                }
                hideAll();
                return true;
            // PRESENT and FRAME have no back handling of their own and simply close.
            default:
                hideAll();
                return true;
        }
    }

    public void show(PANEL panel) {
        // hide all but needed
        hideAll();
        if (panel != PANEL.NO) {
            get(panel).setVisibility(VISIBLE);
            mPanelShownLiveData.postValue(true);
        }
        updateButtons();
    }

    public void showPresentUnitsPanel() {
        show(PANEL.PRESENT);
        // The panel is made visible before its fragment refreshes.
        mPresentUnitsFragment.update();
    }

    public void showUnitPropertiesPanel(Unit u) {
        show(PANEL.UNIT);
        mUnitPropsFragment.init(u);
    }

    /**
     * The fragment must implement IUpdatable, and panel must not be NO, which has no fragment.
     */
    public void update(@Nonnull PANEL panel) {
        ((IUpdatable)mFragments.get(panel)).update();
    }

    public void updateAll() {
        // Refreshes all four fragments, visible or not.
        for (PANEL p: mFragments.keySet() ) {
            ((IUpdatable)mFragments.get(p)).update();
        }
    }
}
