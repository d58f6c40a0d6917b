/*
 * Hands out three reusable android.graphics.Matrix objects per thread, each created on first
 * request; later calls on that thread return the same object holding whatever values the previous
 * caller left.
 */
package ru.prinoto.stickman.features.editor.widgets;

import android.graphics.Matrix;

public class InterfaceMatrices {

	/**
	 * One ThreadLocal per role, so the three matrices on a thread are always distinct objects.
	 */
	private static ThreadLocal<Matrix> sMatrixRef = new ThreadLocal<Matrix>();
	private static ThreadLocal<Matrix> sMatrixToInvertRef = new ThreadLocal<Matrix>();
	private static ThreadLocal<Matrix> sOpsMatrixRef = new ThreadLocal<Matrix>();	
	
	public static Matrix matrix() {
		if (sMatrixRef.get() == null)
			sMatrixRef.set(new Matrix());	
		return sMatrixRef.get();
	}

	public static Matrix matrixToInvert() {
		if (sMatrixToInvertRef.get() == null)
			sMatrixToInvertRef.set(new Matrix());	
		return sMatrixToInvertRef.get();
	}	
	
	public static Matrix ops() {
		if (sOpsMatrixRef.get() == null)
			sOpsMatrixRef.set(new Matrix());	
		return sOpsMatrixRef.get();
	}
}
