/*
 * Hosts an editor for a single curve passed as SVG text in the "svg" extra, and returns the edited
 * SVG together with the caller's "srcX" and "srcY". onCreate builds a KurwaPresenter, hands it to
 * the view and to each tool panel, and defers loading the curve to a one-shot global layout
 * listener. That listener sizes the viewport, centres the curve in the scene and gives it to the
 * presenter. Panels reach the presenter through EventBus events while the activity is started, and
 * IKurwaView callbacks refresh the panels and redraw. Apply ends the screen with RESULT_OK, and a
 * curve that fails to load ends it with RESULT_CANCELED.
 */
package ru.prinoto.stickman.editor2.vector.kurwa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;

import com.caverock.androidsvg.SVGHelper;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.fingerpaint.R;

import editor.EditorPresenter;
import history.HistoryManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.prinoto.stickman.editor2.BaseActivity;
import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.events.ColorEvent;
import ru.prinoto.stickman.editor2.fingerpaint.commands.PathCommand;
import ru.prinoto.stickman.editor2.vector.kurwa.events.OnCurvePropsChanged;

public class KurwaActivity extends BaseActivity implements View.OnClickListener, IKurwaView {

    private KurwaView mKurwaView;
    private ImageButton mApplyButton;

    private ShapeToolsPanel mShapeTools;
    KurwaColorsPanel mColorsPanel;
    private PointTools mPointTools;
    private DragOpsPanel mDragOps;

    private KurwaPresenter mPresenter;

    /**
     * Set only when the intent carries "svg"; otherwise both stay 0 and are returned as 0.
     */
    private float mSrcX;
    private float mSrcY;

    private GlobalLayoutListener mListener;

    /**
     * The multi-object editor and its states panel, for the tool panels that drive them; this
     * screen edits one curve through mPresenter and sets neither.
     */
    public EditorPresenter presenter;
    public HistoryManager history;

    private KurwaPresenter getPresenter() {
        return mPresenter;
    }

    /**
     * The listener is added only while the observer is alive. It removes itself on its first call,
     * so the curve loads once per registration.
     */
    private void scheduleUpdateControls() {
        ViewTreeObserver observer = findViewById(android.R.id.content).getViewTreeObserver();
        if (observer.isAlive()) {
            observer.addOnGlobalLayoutListener(mListener);
        }
    }

    @Override
    public void onBackPressed() {
        // true means the presenter handled the back press, so the activity stays open and only the
        // panels are refreshed. false falls through to the default back behaviour.
        if (!mPresenter.onNavigateBack()) {
            super.onBackPressed();
        } else {
            updateWidgets();
            return;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.kurwa_apply) {
            String svgCommand = mPresenter.onApplyClicked();

            Intent i = new Intent();
            i.putExtra("svg", svgCommand);
            i.putExtra("srcX", mSrcX);
            i.putExtra("srcY", mSrcY);
            setResult(Activity.RESULT_OK, i);
            finish();
        }
        // Runs after every click routed here, including after finish() for the apply button.
        updateWidgets();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screen size and density are read from ScrProps each time the presenter asks.
        mPresenter = new KurwaPresenter(this, new IScreenProps() {
            @Override
            public int[] screenSize() {
                return new int[] { ScrProps.screenWidth, ScrProps.screenHeight };
            }

            @Override
            public float getDensity() {
                return ScrProps.getDensity();
            }
        });

        // Each panel receives the presenter here, before the first layout pass triggers
        // updateWidgets through the listener.
        setContentView(R.layout.kurwa);

        mKurwaView = findViewById(R.id.kurwa);
        mKurwaView.setPresenter(mPresenter);

        mApplyButton = findViewById(R.id.kurwa_apply);
        mApplyButton.setOnClickListener(this);

        mShapeTools = (ShapeToolsPanel)findViewById(R.id.kurwa_shape_tools);
        mShapeTools.mPresenter = getPresenter();

        mColorsPanel = (KurwaColorsPanel)findViewById(R.id.kurwa_side_color_tools);
        mColorsPanel.mPresenter = getPresenter();

        mPointTools = (PointTools)findViewById(R.id.kurwa_point_tools);
        mPointTools.mPresenter = getPresenter();

        mDragOps = findViewById(R.id.kurwa_drag_ops);
        mDragOps.mPresenter = mPresenter;

        mListener = new GlobalLayoutListener();

        scheduleUpdateControls();
    }

    private class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            // Removed first so that later layout passes do not reload the curve.
            findViewById(android.R.id.content).getViewTreeObserver().removeOnGlobalLayoutListener(this);
            mKurwaView.updateViewportProps(1f);

            if (getIntent().hasExtra("svg")) {
                mSrcX = getIntent().getFloatExtra("srcX", 0f);
                mSrcY = getIntent().getFloatExtra("srcY", 0f);

                String svg = getIntent().getStringExtra("svg");

                try {
                    // Only the first parsed command is used, and it must be a PathCommand. Any
                    // exception in this block, such as a failed cast, lands in the catch and
                    // cancels the screen.
                    PathCommand pc = (PathCommand) SVGHelper.readCommandsFromString(svg).mList.getFirst();
                    BezierCommand bc = new BezierCommand(pc.mBezierCurve);

                    // bring the curve to the centre of the scene
                    bc.mCurve.updatePath(true);

                    // The offset is the bounding-box centre minus the scene centre. A centre at
                    // (300, 200) in an 800 by 600 scene gives (-100, -100), so the curve shifts by
                    // (100, 100) and mCurveOffset records {100, 100}.
                    float curveOffsetX = bc.getBB().getCentre().x - mPresenter.mSceneSize.width / 2f;
                    float curveOffsetY = bc.getBB().getCentre().y - mPresenter.mSceneSize.height / 2f;

                    bc.mCurve.shiftBy(-curveOffsetX, -curveOffsetY);
                    mPresenter.mCurveOffset = new float[] {-curveOffsetX, -curveOffsetY};
                    mPresenter.mCommandsPresenter.setCommand(bc);

                    updateWidgets();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            }
        }
    }

    /**
     * Delivered on the main thread, and only between onStart and onStop, while the activity is
     * registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ColorEvent e) {
        getPresenter().onColorChanged(e.color);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateWidgetsEvent e) {
        updateWidgets();
    }

    /**
     * Posted by KurwaColorsPanel as its seek bars move; all three values go to the presenter at
     * once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnCurvePropsChanged e) {
        getPresenter().onCurvePropsChanged(e.strokeWidth, e.fillColor, e.strokeColor);
    }
    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
    public static class UpdateWidgetsEvent {}

    @Override
    public void redraw() {
        mKurwaView.redraw();
    }

    /**
     * refreshPanels and onStructureChanged refresh every panel, while onAppearanceChanged only
     * redraws the view.
     */
    public void refreshPanels() {
        updateWidgets();
    }

    public void onStructureChanged() {
        updateWidgets();
    }

    public void onAppearanceChanged() {
        redraw();
    }

    @Override
    public void updateWidgets() {
        // The drag-ops panel is not refreshed here.
        mShapeTools.updateWidgets();
        mColorsPanel.updateWidgets();
        mPointTools.updateWidgets();

        redraw();
    }
}
