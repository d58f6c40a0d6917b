/*
 * Derives a scene size with a fixed height of 480 and a width that keeps the screen's aspect
 * ratio.
 */
package ru.prinoto.stickman.editor2.vector.kurwa;

import javax.annotation.Nonnull;

public class VectorSceneSize {

	private static final int DEFAULT_SCENE_HEIGHT = 480;

	final int width;
	final int height;

	public static final int SCREEN_HEIGHT = 600;

	private VectorSceneSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public static VectorSceneSize defaultFrom(@Nonnull IScreenProps props) {
		final int w = props.screenSize()[0];
		final int h = props.screenSize()[1];

		// An 800x1600 screen gives k = 2 and width 240. The cast truncates.
		final float k = (float) h / (float) w;
		int height = DEFAULT_SCENE_HEIGHT;
		int width = (int) ((float) DEFAULT_SCENE_HEIGHT / k);

		return new VectorSceneSize(width, height);
	}
}
