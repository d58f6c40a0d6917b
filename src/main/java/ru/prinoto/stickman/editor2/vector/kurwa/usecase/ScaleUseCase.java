/*
 * Scales a BezierCommand's curve from vertical drag between onStart and onFinish.
 */
package ru.prinoto.stickman.editor2.vector.kurwa.usecase;

import android.graphics.PointF;

import ru.prinoto.stickman.editor2.commands.BezierCommand;

public class ScaleUseCase {
	private BezierCommand mCommand;
	private float mLastY;

	public void onFinish() {
		mCommand = null;
	}

	public void onMove(PointF point) {
		// Moving up 30 pixels gives a factor of 1.1, and moving down 30 gives 0.9.
		float shift = (mLastY - point.y + 300) / 300;
		mCommand.mCurve.scale(shift);
		mLastY = point.y;
	}

	public void onStart(BezierCommand command, PointF point) {
		mCommand = command;
		mLastY = point.y;
	}
}
