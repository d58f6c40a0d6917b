/*
 * Draws a vertical strip of frame markers for the current scene and lets the user pick a frame by
 * touch, paging when the scene has more frames than fit. updateFrames splits frame indices into
 * consecutive windows of WINDOW_SIZE, onLayout derives WINDOW_SIZE from the view height, and
 * refresh picks the window holding the scene's current index and stores each marker's y in
 * mVerticalPositions, which drawing and touch lookup then read. Taps and page moves only report an
 * index to the OnSeekBarChangeListener; only the chunk moves set the scene's current frame
 * themselves.
 */
package ru.prinoto.stickman.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.ScrProps;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.IRangeDialog;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.chunks.Chunk;
import ru.prinoto.stickman.units.chunks.ChunksStructure;

public class SeekFramesBar extends ImageView {

	/**
	 * Set in init so the frame bitmap sits centred within the navigation button's diameter; it
	 * also positions the colour dots.
	 */
	protected float HORIZONTAL_PAD; // чтобы по центру экрана
	protected final float FIXED_VERTICAL_PAD = ScrProps.scale(5);
	protected float FRAMES_DISTANCE = ScrProps.scale(12);
	/**
	 * Largest gap in pixels between a touch's y and a marker's stored y that still selects that
	 * marker.
	 */
	private static final int TOUCH_THRESHOLD = ScrProps.scale(10);

	protected Paint mPaint;
	private Bitmap mCurrFrameBitmap;
	private Bitmap mFrameBitmap;
	private Bitmap mSelFrameBitmap;

	/**
	 * Frames per window: setScene sets it to the whole frame count, and onLayout replaces it with
	 * the number of markers that fit the height.
	 */
	protected int WINDOW_SIZE = 1;
	protected Scene mScene;
	/**
	 * Shown window's frame indices in order; page and frame updates point it at a list inside
	 * mWindows, and refresh then refills it.
	 */
	protected List<Integer> mCurWindow;

	private List<List<Integer>> mWindows = new LinkedList<>();
	/**
	 * Holds only the shown window; the TreeMap iterates frames in ascending order.
	 */
	private Map<Integer, Float> mVerticalPositions;

	private GestureDetector mGestureDetector;
	private OnSeekBarChangeListener mCallback;

	private ChunkDrawer mChunkDrawer;

	public Runnable mOnDoubleTapCallback;

	boolean updateOnLayout;

	public SeekFramesBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mCurWindow = new LinkedList<>();
		mVerticalPositions = new TreeMap<>();
		updateOnLayout = true;
		init(context);
	}

	public SeekFramesBar(Context context) {
		super(context);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mCurWindow = new LinkedList<>();
		mVerticalPositions = new TreeMap<>();
		updateOnLayout = true;
		init(context);
	}

	/**
	 * Reads the SceneManager's current scene, not mScene, so it may differ from the scene passed
	 * to setScene.
	 */
	private ChunksStructure chunks() {
		return scene().mChunks;
	}

	/**
	 * Colours single frames of the strip; 0 leaves a frame as it is.
	 */
	public interface FrameColors {
		int frameColor(int frameIdx);
	}

	private FrameColors mFrameColors;

	public void setFrameColorProvider(FrameColors colors) {
		mFrameColors = colors;
		invalidate();
	}

	/**
	 * Current frame gets its own bitmap; with a non-empty selection, selected frames are
	 * highlighted and the others are drawn faded at alpha 64 of 255, while with no selection the
	 * others are drawn plainly.
	 */
	private void drawFrames(Canvas canvas) {
		if (mScene == null || mCurWindow == null) {
			return;
		}

		float alpha = 64;

		Set<Integer> set = mVerticalPositions.keySet();
		for (int frameIdx : set) {
			float y = mVerticalPositions.get(frameIdx);
			if (mScene.getCurrentIndex() == frameIdx) {
				canvas.drawBitmap(mCurrFrameBitmap, HORIZONTAL_PAD, y, mPaint);
			} else {
				if (mScene.selectedRange().isEmpty()) {
					canvas.drawBitmap(mFrameBitmap, HORIZONTAL_PAD, y, mPaint);
				} else if (mScene.selectedRange().contains(frameIdx)) {
					canvas.drawBitmap(mSelFrameBitmap, HORIZONTAL_PAD, y, mPaint);
				} else {
					mPaint.setAlpha((int) alpha);
					canvas.drawBitmap(mFrameBitmap, HORIZONTAL_PAD, y, mPaint);
					// Restores full opacity because the paint is shared by every later draw.
					mPaint.setAlpha(255);
				}
			}

			if (StickmanApp.getSettings().mShowChunks) {
				mChunkDrawer.drawMark(canvas, frameIdx, y);
			}

			// A non-zero colour draws a dot in the left inset at x = HORIZONTAL_PAD / 2, radius at
			// least 2; the previous paint colour is then restored.
			int mark = mFrameColors == null ? 0 : mFrameColors.frameColor(frameIdx);
			if (mark != 0) {
				int color = mPaint.getColor();
				mPaint.setColor(mark);
				canvas.drawCircle(HORIZONTAL_PAD / 2f, y + mFrameBitmap.getHeight() / 2f, Math.max(2, HORIZONTAL_PAD / 3f), mPaint);
				mPaint.setColor(color);
			}
		}
	}

	private void drawText(Canvas canvas) {
		if (mCurWindow == null) {
			return;
		}

		// Labels are 1-based: for window 32..63 with current index 40 it writes bold "41" at
		// mid-height, and smaller half-transparent "33" near the top and "64" near the bottom.
		String sFirst = Integer.toString(mCurWindow.get(0) + 1);
		String sLast = Integer.toString(mCurWindow.get(mCurWindow.size() - 1) + 1);
		String sCurr = Integer.toString(mScene.getCurrentIndex() + 1);

		float currentFontSize = ScrProps.scale(14);
		mPaint.setTextSize(currentFontSize);
		mPaint.setFakeBoldText(true);
		mPaint.setColor(Color.BLACK);
		float X = ScrProps.scale(5);
		canvas.drawText(sCurr, X, getHeight() / 2.f, mPaint);

		mPaint.setTextSize(ScrProps.scale(10));
		mPaint.setAlpha(128);
		float txtBottomPad = ScrProps.scale(10);
		canvas.drawText(sFirst, X + ScrProps.scale(5), txtBottomPad, mPaint);
		canvas.drawText(sLast, X + ScrProps.scale(5), getHeight() - txtBottomPad, mPaint);
		mPaint.setAlpha(255);
	}

	/**
	 * Linear scan for the closest stored y; returns -1 when the map is empty or the nearest marker
	 * is farther than TOUCH_THRESHOLD.
	 */
	private int findNearestIndexByY(float y) {
		float distance = Float.MAX_VALUE;
		int nearIdx = -1;
		for (Map.Entry<Integer, Float> ee : mVerticalPositions.entrySet()) {
			float dist = Math.abs(ee.getValue() - y);
			if (dist < distance) {
				distance = dist;
				nearIdx = ee.getKey();
			}
		}

		if (distance > TOUCH_THRESHOLD) nearIdx = -1;

		return nearIdx;
	}

	private Scene scene() {
		return SceneManager.getInstance().getCurrentScene();
	}

	/**
	 * Throws when no window holds the frame, e.g. before updateFrames has run.
	 */
	private int windowIndexByFrame(int frame) {
		for (List<Integer> w: mWindows) {
			if (w.contains(frame)) {
				return mWindows.indexOf(w);
			}
		}

		throw new IllegalStateException();
	}

	public int[] activePointPosition() {
		// screen position of the current frame's marker
		int[] position = new int[2];
		getLocationOnScreen(position);
		position[0] += HORIZONTAL_PAD + mCurrFrameBitmap.getHeight() / 2.f;
		position[1] += FIXED_VERTICAL_PAD + FRAMES_DISTANCE * (mScene.getCurrentIndex() % WINDOW_SIZE) + mCurrFrameBitmap.getWidth() / 2;
		return position;
	}

	/**
	 * A failure here is only printed, leaving later fields such as mChunkDrawer null.
	 */
	protected void init(Context context) {
		try {
			mCurrFrameBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.frame_stick_sel);
			mFrameBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.frame_stick_notsel);
			mSelFrameBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.frame_stick_hl);

			float frame_nav_diameter = getResources().getDimension(R.dimen.frame_navig_btn);
			// Example: a 48 px diameter and a 20 px bitmap give (48 - 20) / 2 = 14 px, truncated
			// to whole pixels.
			HORIZONTAL_PAD = (int) ((frame_nav_diameter - mFrameBitmap.getHeight()) / 2.f);
			mChunkDrawer = new ChunkDrawer();

			// The double-tap handler casts the context to IRangeDialog, which this check makes
			// valid.
			if (context instanceof IRangeDialog) {
				mGestureDetector = new GestureDetector(getContext(), new SeekBarGestureListener());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void nextChunk() {
		ChunksStructure chunks = scene().mChunks;
		// Goes to the next chunk's first frame, or to the last chunk's end frame when already in
		// the last chunk, then re-syncs the bar.
		Chunk chunk = chunks.findChunkWithFrameId(scene().currentFrame().getId());
		int newFrameId;
		if (chunk == chunks.last()) {
			newFrameId = chunk.getEndId();
		} else {
			newFrameId = chunks.nextOf(chunk).getStartId();
		}

		scene().setCurrentFrame(scene().getFrameById(newFrameId));
		onActiveFrameUpdated();
	}

	/**
	 * Reports the next window's first frame, or the last shown frame on the last window; refresh
	 * then rebuilds around the scene's current index, so the window shown depends on the listener
	 * having moved the scene.
	 */
	public void nextPage() {
		int windowIdx = windowIndexByFrame(mScene.getCurrentIndex());
		if (windowIdx == mWindows.size() - 1) {
			setActiveFrameIndex(mCurWindow.get(mCurWindow.size() - 1), true);
		} else {
			mCurWindow = mWindows.get(windowIdx + 1);
			int idx = mCurWindow.get(0);
			setActiveFrameIndex(idx, true);
		}
		refresh();
	}

	/**
	 * Call after the scene's current frame changes elsewhere; it reports the index as a user
	 * change and rebuilds positions.
	 */
	public void onActiveFrameUpdated() {
		int currentIndex = mScene.getCurrentIndex();
		int windowIdx = windowIndexByFrame(currentIndex);
		mCurWindow = mWindows.get(windowIdx);
		setActiveFrameIndex(currentIndex, true);
		refresh();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (isInEditMode()) return;

		drawFrames(canvas);
		drawText(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Example: height 400 px, pad 5 px, spacing 12 px gives (400 - 10) / 12 = 32.5, truncated
		// to 32; the max keeps buffer from getting 0.
		WINDOW_SIZE = Math.max((int) ((getHeight() - FIXED_VERTICAL_PAD * 2) / FRAMES_DISTANCE), 1);

		if (mScene != null && updateOnLayout && !isInEditMode()) {
			updateFrames();
			refresh();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}

		if (mGestureDetector != null) {
			boolean eventConsumed = mGestureDetector.onTouchEvent(event);
			if (eventConsumed) {
				return true;
			}
		}

		// A down far from every marker returns false, so the view gets no further events of that
		// gesture.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			int idx = findNearestIndexByY(event.getY());
			if (idx == -1) {
				return false;
			}

			setActiveFrameIndex(idx, true);
			break;
		}

		case MotionEvent.ACTION_MOVE:
			invalidate();
			break;
		}
		return true;
	}

	public void prevChunk() {
		// Goes to the previous chunk's start even when the current frame is mid-chunk; in the
		// first chunk it returns to that chunk's start.
		Chunk chunkFrom = chunks().findChunkWithFrameId(scene().currentFrame().getId());
		int newFrameId;
		if (chunkFrom == chunks().first()) {
			newFrameId = chunkFrom.getStartId();
		} else {
			newFrameId = chunks().prevOf(chunkFrom).getStartId();
		}

		scene().setCurrentFrame(scene().getFrameById(newFrameId));
		onActiveFrameUpdated();
	}

	public void prevPage() {
		int windowIdx = windowIndexByFrame(mScene.getCurrentIndex());
		// From the first window it reports frame 0.
		if (windowIdx == 0) {
			setActiveFrameIndex(0, true);
		} else {
			mCurWindow = mWindows.get(windowIdx - 1);
			int idx = mCurWindow.get(0);
			setActiveFrameIndex(idx, true);
		}
		refresh();
	}

	public void refresh() {
		// Windows are rebuilt first, so mCurWindow still points at a discarded list and clearing
		// it leaves mWindows intact.
		updateFrames();
		mVerticalPositions.clear();
		mCurWindow.clear();

		// With WINDOW_SIZE 32, frame 40 takes slot 8: pad + 8 * FRAMES_DISTANCE + half the bitmap
		// width.
		Function<Integer, Float> calcY = (id) -> FIXED_VERTICAL_PAD + (id % WINDOW_SIZE) * FRAMES_DISTANCE + mCurrFrameBitmap.getWidth() / 2.f;

		Observable<List<Integer>> o1 = Observable.fromIterable(mWindows);

		// Runs synchronously, so the map and list are filled before dispose; singleOrError expects
		// exactly one window to hold the current index.
		o1.filter(w -> w.contains(mScene.getCurrentIndex()))
				.singleOrError()
				.flattenAsObservable(w -> w)
				.collectInto(mVerticalPositions, (map, id) -> {
					mCurWindow.add(id);
					map.put(id, calcY.apply(id));
				}).subscribe().dispose();
	}

	/**
	 * Does not change the scene; callers rely on the listener to act on the index.
	 */
	public void setActiveFrameIndex(int index, boolean fromUser) {
		if (mCallback != null) {
			mCallback.onProgressChanged(this, index, fromUser);
		}
		invalidate();
	}

	public void setOnSeekListener(OnSeekBarChangeListener listener) {
		mCallback = listener;
	}

	public void setScene(Scene scene) {
		mScene = scene;
		updateOnLayout = true;
		WINDOW_SIZE = scene.getFramesNumber();
	}

	public void updateFrames() {
		mWindows.clear();

		// Example: 70 frames with WINDOW_SIZE 32 give windows 0..31, 32..63 and 64..69.
		Observable.range(0, mScene.getFramesNumber())
				.buffer(WINDOW_SIZE)
				.collectInto(mWindows, List::add)
				.subscribe(items -> invalidate())
				.dispose();
	}

	private class ChunkDrawer {
		private float mBlockHeight = ScrProps.scale(12);
		private float mBlockWidth = ScrProps.scale(6);
		private final ImmutableList<Integer> mColors;

		public ChunkDrawer() {
			mColors = FluentIterable.from(getResources().getStringArray(R.array.chunks))
					.transform(Color::parseColor)
					.toList();
		}

		/**
		 * Draws a bar at the right edge in its chunk's colour.
		 */
		void drawMark(@Nonnull Canvas canvas, int frameIdx, float vertPos) {
			RectF rect = new RectF(getWidth() - mBlockWidth,
					vertPos,
					getWidth(),
					vertPos + mBlockHeight);

			Chunk chunk = mScene.mChunks.findChunkWithFrameId(mScene.getFrameByIndex(frameIdx).getId());

			// Chunk ids cycle through the palette: with 5 colours, chunk 7 gets colour 2.
			mPaint.setColor(mColors.get(chunk.getChunkId() % mColors.size()));

			canvas.drawRect(rect, mPaint);
		}
	}

	public interface OnSeekBarChangeListener {
		void onProgressChanged(SeekFramesBar seekBar, int progress, boolean fromUser);
	}

	private class SeekBarGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public void onLongPress(MotionEvent e) {

		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// With no custom callback, a single selected frame opens the range dialog; any other
			// selection is cleared and the tapped frame, or frame 0 when none is near, is reported
			// as not from the user.
			switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:

				if (mOnDoubleTapCallback != null) {
					mOnDoubleTapCallback.run();
				} else {
					int idx = findNearestIndexByY(e.getY());
					if (idx == -1) {
						idx = 0;
					}

					if (mScene.selectedRange().frames().size() == 1) {
						IRangeDialog dialog = (IRangeDialog) SeekFramesBar.this.getContext();
						dialog.showRangeDialog(mScene, new Bundle());
					} else {
						mScene.selectedRange().clear();
						setActiveFrameIndex(idx, false);
					}
				}

				break;

			case MotionEvent.ACTION_MOVE:
				invalidate();
				break;
			}
			return true;
		}
	}

}
