/*
 * A toolbar whose buttons call the matching KurwaPresenter actions, posting an UpdateWidgetsEvent
 * on the default EventBus after every click. updateWidgets marks as activated whichever colour or
 * points button matches the presenter's tool state.
 */
package ru.prinoto.stickman.editor2.vector.kurwa;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.lansatro.fingerpaint.R;

import org.greenrobot.eventbus.EventBus;

public class ShapeToolsPanel extends ConstraintLayout implements View.OnClickListener {

	private Button mFillColor;
	private Button mStrokeColor;
	private Button mPointsEditor;
	private Button mSimplify;
	private ImageButton mUndo;

	/**
	 * Assigned from outside and must be set before the first click or updateWidgets call.
	 */
	public KurwaPresenter mPresenter;

	public ShapeToolsPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		inflate(getContext(), R.layout.kurwa_shape_ops, this);

		mFillColor = findViewById(R.id.kurwa_fill_color);
		mStrokeColor = findViewById(R.id.kurwa_stroke_color);
		mPointsEditor = findViewById(R.id.kurwa_points);
		mSimplify = findViewById(R.id.kurwa_simplify);
		mUndo = findViewById(R.id.kurwa_undo);

		mFillColor.setOnClickListener(this);
		mStrokeColor.setOnClickListener(this);
		mUndo.setOnClickListener(this);
		mPointsEditor.setOnClickListener(this);
		mSimplify.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.kurwa_fill_color) {
			mPresenter.onFillClicked();
		} else if (v.getId() == R.id.kurwa_stroke_color) {
			mPresenter.onStrokeClicked();
		} else if (v.getId() == R.id.kurwa_points) {
			mPresenter.onPointsClicked();
		} else if (v.getId() == R.id.kurwa_simplify) {
			mPresenter.onSimplifyClicked();
		} else if (v.getId() == R.id.kurwa_undo) {
			mPresenter.onUndoRequested();
		}

		// Posted after every click, including one whose id matches no branch.
		EventBus.getDefault().post(new KurwaActivity.UpdateWidgetsEvent());
	}


	void updateWidgets() {
		final KurwaPresenter.ACTIVE_BOX state = mPresenter.mToolsState;
		// At most one of these three is activated, since each compares against a different state.
		// Simplify and undo get no activated state.
		mFillColor.setActivated(state == KurwaPresenter.ACTIVE_BOX.FILL);
		mStrokeColor.setActivated(state == KurwaPresenter.ACTIVE_BOX.STROKE);
		mPointsEditor.setActivated(state == KurwaPresenter.ACTIVE_BOX.POINTS);
	}

}
