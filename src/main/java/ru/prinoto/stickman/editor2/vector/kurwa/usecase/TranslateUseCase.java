/*
 * Moves a BezierCommand's curve by each drag increment between onStart and onFinish.
 */
package ru.prinoto.stickman.editor2.vector.kurwa.usecase;

import android.graphics.PointF;

import ru.prinoto.stickman.editor2.commands.BezierCommand;

public class TranslateUseCase {

	private BezierCommand mCommand;
	private PointF mLastPoint;

	public void onFinish() {
		mCommand = null;
	}

	public void onMove(PointF point) {
		mCommand.mCurve.shiftBy(point.x - mLastPoint.x, point.y - mLastPoint.y);
		// Keeps the caller's point object, whereas onStart copies it.
		mLastPoint = point;
	}

	public void onStart(BezierCommand command, PointF point) {
		mCommand = command;
		mLastPoint = new PointF(point.x, point.y);
	}
}
