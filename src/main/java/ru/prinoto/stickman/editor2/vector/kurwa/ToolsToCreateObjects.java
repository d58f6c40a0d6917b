/*
 * Hosts the object creation buttons that are visible in curve mode (freehand drawing, image,
 * select and states) and keeps their look in step with the presenter. onClick passes each press to
 * the presenter or posts an event, then always calls refreshButtons so the highlights match the
 * new presenter state, and finally sends a RefreshEvent. refreshButtons accepts a null presenter
 * and then shows every button in its inactive look.
 */
package ru.prinoto.stickman.editor2.vector.kurwa;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.lifecycle.MutableLiveData;

import history.HistoryManager;

import com.lansatro.animation2.R;

import org.greenrobot.eventbus.EventBus;

import editor.EditorPresenter;
import editor.ImageToolEvent;
import editor.RefreshEvent;
import editor.StatesEvent;
import editor.ToolMode;

import appcore.AppContext;

public class ToolsToCreateObjects extends FrameLayout implements View.OnClickListener {
    /**
     * This is resolved once, when the class is initialized, from AppContext.context, so that
     * context must already be set before this view class is first used.
     */
    public final static int violetColor = AppContext.context.getColor(R.color.violet_fg);

    public final Button freehandButton;
    public final Button imageButton;
    public final Button selectButton;
    public final Button statesButton;

    public EditorPresenter presenter;

    public ToolsToCreateObjects(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(getContext(), R.layout.kurwa_side_shape_tools, this);

        freehandButton = (Button) findViewById(R.id.kurwa_tool_freehand);
        imageButton = (Button) findViewById(R.id.kurwa_tool_image);
        selectButton = (Button) findViewById(R.id.kurwa_tool_select);
        statesButton = (Button) findViewById(R.id.kurwa_tool_states);

        freehandButton.setOnClickListener(this);
        imageButton.setOnClickListener(this);
        selectButton.setOnClickListener(this);
        statesButton.setOnClickListener(this);
    }

    /**
     * Each check reads presenter again and treats null as inactive: freehand off, select not
     * highlighted, and the states button visible with its non-states background.
     */
    public final void refreshButtons() {
        boolean state;
        EditorPresenter pres = presenter;
        if (pres != null && pres.isFreehandActive()) {
            state = true;
        } else {
            state = false;
        }

        freehandButton.setActivated(state);

        if (state) {
            // An active tool gets a flat ARGB background color and the alternate icon; an inactive
            // one goes back to the drawable background and the default icon.
            freehandButton.setBackgroundColor(-12763649);
            freehandButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tool_draw_2, 0, 0);
        } else {
            freehandButton.setBackgroundResource(R.drawable.vector_btn_blue_bg);
            freehandButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tool_draw_1, 0, 0);
        }

        EditorPresenter pres2 = presenter;
        // The select button is highlighted when currentTool is 5, the value the selection panel
        // sets when its tools are picked.
        if (pres2 != null && pres2.currentTool == 5) {
            selectButton.setBackgroundColor(-37310);
        } else {
            selectButton.setBackgroundResource(R.drawable.vector_btn_blue_bg);
        }

        EditorPresenter pres3 = presenter;
        // When states are hidden the button disappears entirely; otherwise its text and icon are
        // set again on every refresh.
        if (pres3 != null && pres3.statesHidden) {
            statesButton.setVisibility(GONE);
        } else {
            statesButton.setVisibility(VISIBLE);
            statesButton.setText(R.string.frames);
            statesButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.v3states, 0, 0);

            EditorPresenter pres4 = presenter;
            if (pres4 != null && pres4.isStatesMode()) {
                statesButton.setBackgroundColor(violetColor);
            } else {
                statesButton.setBackgroundResource(R.drawable.vector_btn_violet_bg);
            }
        }
    }

    @Override
    public final void onClick(View v) {

        if (v.getId() == R.id.kurwa_tool_freehand) {
            if (presenter.isFreehandActive()) {
                presenter.stopFreehand();
            } else {
                presenter.startFreehand();
            }
        } else if (v.getId() == R.id.kurwa_tool_image) {
            EventBus.getDefault().post(new ImageToolEvent());
        } else if (v.getId() == R.id.kurwa_tool_select) {
            presenter.selectTool();
        } else if (v.getId() == R.id.kurwa_tool_states) {
            EditorPresenter pres = presenter;
            // With states hidden, the press only posts a StatesEvent; otherwise it toggles states
            // mode.
            if (pres != null && pres.statesHidden) {
                EventBus.getDefault().post(new StatesEvent());
            } else {
                EditorPresenter pres2 = presenter;
                pres2.setSelectAll(false);
                MutableLiveData<Boolean> liveState = pres2.statesModeData;
                KurwaActivity activ = pres2.activity;

                // Select-all is cleared and freehand stopped before the toggle, so neither stays
                // on across the mode change.
                pres2.stopFreehand();

                boolean statesMode = presenter.isStatesMode();

                if (statesMode) {
                    if (presenter.isStatesMode()) {
                        // The new mode value goes to statesModeData; the history panel is then
                        // hidden if it is visible while the owning activity is not in states mode,
                        // and it is refreshed either way.
                        liveState.setValue(false);
                        if (activ != null) {
                            activ.refreshPanels();
                            HistoryManager hist = activ.history;
                            KurwaActivity activ3 = (KurwaActivity) hist.owner;
                            if (!activ3.presenter.isStatesMode() && hist.visible) {
                                hist.hide();
                            }
                            hist.refresh();
                        }
                    }
                } else {
                    // Entering states mode sets the value to true and then runs the same panel and
                    // history refresh as leaving it.
                    liveState.setValue(true);
                    if (activ != null) {
                        activ.refreshPanels();
                        HistoryManager hist = activ.history;
                        KurwaActivity activ2 = (KurwaActivity) hist.owner;
                        if (!activ2.presenter.isStatesMode() && hist.visible) {
                            hist.hide();
                        }
                        hist.refresh();
                    }
                }
            }
        }

        // Buttons are repainted after every click so the highlights follow the state changes made
        // above.
        refreshButtons();

        EventBus.getDefault().post(new RefreshEvent());
    }

    public void setMode(ToolMode mode) {
        // The panel is visible only in CURVE mode; every other mode hides it with GONE.
        setVisibility(mode == ToolMode.CURVE ? VISIBLE : GONE);
    }
}
