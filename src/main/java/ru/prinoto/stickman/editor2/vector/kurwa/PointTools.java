/*
 * A panel of point-editing buttons that forwards each click to the KurwaPresenter. In
 * updateWidgets it shows itself only while the presenter's tool state is POINTS, and enables
 * buttons from the current selection and curve. mPresenter is assigned from outside this class and
 * must be set before any click or updateWidgets call, since both dereference it.
 */
package ru.prinoto.stickman.editor2.vector.kurwa;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.lansatro.commons.utils.UIUtils;
import com.lansatro.fingerpaint.R;

import javax.annotation.Nullable;

public class PointTools extends FrameLayout implements View.OnClickListener {

    private ImageButton mNext;
    private ImageButton mPrevious;
    private ImageButton mDelete;
    private Button mBreak;
    private Button mSmooth;
    KurwaPresenter mPresenter;

    public PointTools(Context context) {
        super(context);
        initView();
    }

        public PointTools(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        // Inflates the layout into this frame, so the ids below are looked up among its children.
        inflate(getContext(), R.layout.point_tools, this);

        mNext = findViewById(R.id.point_next);
        mPrevious = findViewById(R.id.point_prev);
        mDelete = findViewById(R.id.point_del);
		mBreak = findViewById(R.id.point_break);
		mSmooth = findViewById(R.id.point_smooth);

        mNext.setOnClickListener(this);
        mPrevious.setOnClickListener(this);
        mDelete.setOnClickListener(this);
		mBreak.setOnClickListener(this);
		mSmooth.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A click on a view whose id matches no branch does nothing.
        if (v.getId() == R.id.point_next) {
            mPresenter.onSelectNextPoint();
        } else if (v.getId() == R.id.point_prev) {
            mPresenter.onSelectPrevPoint();
        } else if (v.getId() == R.id.point_break) {
            mPresenter.onBreakPoint();
        } else if (v.getId() == R.id.point_del) {
            mPresenter.onDeletePoint();
        } else if (v.getId() == R.id.point_smooth) {
            mPresenter.onSmoothPoint();
		}
	}

	public void updateWidgets() {
        // In any other tool state the panel becomes GONE and the button states are left as they
        // were.
        if (mPresenter.mToolsState == KurwaPresenter.ACTIVE_BOX.POINTS) {
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
            return;
        }

        boolean hasPoint = mPresenter.hasSelectedPoint();
        // Break needs a selected point on a closed curve. getCurve is reached only when a point is
        // selected.
        UIUtils.setButtonEnabled(mBreak, hasPoint && mPresenter.getCurve().isClosed());
        UIUtils.setButtonEnabled(mSmooth, hasPoint);
        // Delete needs at least three points, so it stays disabled on a two-point curve. Next and
        // previous are never disabled here.
        UIUtils.setButtonEnabled(mDelete, hasPoint && mPresenter.getCurve().pointsCount() >= 3);
	}
}
