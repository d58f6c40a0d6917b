/*
 * Rotates a BezierCommand's curve by the change in angle of the touch point around its
 * bounding-box centre, between onStart and onFinish.
 */
package ru.prinoto.stickman.editor2.vector.kurwa.usecase;

import android.graphics.PointF;

import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.utils.MathUtils;

public class RotateUseCase {
	private BezierCommand mCommand;
	private double mLastAngle;
	private PointF mStartCentre;

	public void onFinish() {
		mCommand = null;
	}

	public void onMove(PointF point) {
		final double angle = MathUtils.getAngle(point.x, point.y, mStartCentre.x, mStartCentre.y);
		// Only the change since the last event is applied, so a change of pi/2 radians rotates the
		// curve by 90 degrees.
		float shift = (float) Math.toDegrees(angle - mLastAngle);
		mCommand.mCurve.rotate(shift);

		mLastAngle = angle;
	}

	public void onStart(BezierCommand command, PointF point) {
		mCommand = command;
		mLastAngle = MathUtils.getAngle(point.x, point.y,
				mCommand.getBB().getCentre().x, mCommand.getBB().getCentre().y);
		mStartCentre = new PointF();
		// The centre is copied once, so later moves measure angles around the centre as it was at
		// the start.
		mStartCentre.set(mCommand.getBB().getCentre());
	}
}
