/*
 * Renders one frame of a stickman scene in scene coordinates and turns touches into edits. onDraw
 * layers the background, grid, a mask outside the scene area, the faded previous frame (onion
 * skin), the units, skeletons, the camera rectangle and the move, rotate and scale handlers. With
 * one finger, handleCommonTouchDown decides what a touch captures, move() drags that point or
 * handler across every active frame, and onUpAction ends the drag and may attach a straying unit.
 * Two fingers rotate or scale the selected unit, or zoom the scene when nothing is selected. The
 * drag state shared between these steps is mActiveUnit, mCaptured, mSelectedPoint, mLastX/mLastY
 * and mTouchOffset. makeItemScreenshot and makeBitmapFromCurrentFrame draw to bitmaps through the
 * same onDraw.
 */
package ru.prinoto.stickman.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.GraphicUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.newvp.R;

import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.MainActivity2;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.background.PictureMove;
import ru.prinoto.stickman.units.AbstractHandler;
import ru.prinoto.stickman.units.BackgroundData;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneSize;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.utils.MathUtils;
import ru.prinoto.stickman.utils.MatrixUtils;

public class StickmanView extends NavigableView {
	
	/**
	 * onSelected is fired from selectUnit with the resolved getActiveUnit() result, or with null.
	 * onBoneMoved is fired after a touch ends, with zero deltas. onUnitPresenceChanged is
	 * forwarded by onItemPresenceChanged.
	 */
	public static interface OnItemsChangedListener {
		public void onSelected(Unit item);
		public void onBoneMoved(Unit bone, UPoint point, float diffX, float diffY);
		public void onUnitPresenceChanged(Unit item, boolean isNowPresent);
	}
	
	private static final int GRID_LIGHT_COLOR = StickmanApp.sInstance.getResources().getColor(R.color.light_grey);
	private static final int GRID_DARK_COLOR = StickmanApp.sInstance.getResources().getColor(R.color.light_grey);
	private static final int PANE_COLOR = Color.parseColor("#e7e7e7");
	private static final int BOUND_FRAME_COLOR = Color.parseColor("#919191");

	public static final int REQUEST_EDIT_ITEM = 42;
	
	/**
	 * Maximum distance between the touch and the nearest point for that point to be captured. It
	 * is measured in the coordinates produced by inverseTransform, not in screen pixels.
	 */
	public static final int CAPTURE_RAD = 50;
	
	private Unit mActiveUnit;
	protected Scene mScene;
	
	private OnItemsChangedListener mOnItemChangedListener;
	
	private ExtScaleGestureDetector mScaleGestureDetector;
	private PointF mPointer = new PointF(50, 50);
	/**
	 * The value -1 means no scene drag is armed. ACTION_MOVE shifts the scene only when at least
	 * one of the two differs from -1, so capturing a point sets both to -1.
	 */
	private float mLastX = -1, mLastY = -1; // last touch position for dragging the scene
	private GestureDetector mGestureDetector;
	/**
	 * Set to true when a pinch ends. All later ACTION_MOVE events are then ignored until ACTION_UP
	 * or ACTION_CANCEL clears it, so the finger still down cannot drag anything.
	 */
	private boolean mStopMoving;
	/**
	 * The point being dragged. For a handler this is the handler's base point. It is null when
	 * nothing is captured, which also lets handlers be drawn again.
	 */
	private UPoint mCaptured;
	/**
	 * Distance from the finger to the captured point, so the point does not jump under the finger.
	 * Example: a touch at (110,205) on a point at (100,200) gives an offset of (10,5). Moving to
	 * (130,215) then sends the point to (120,210).
	 */
	private float[] mTouchOffset = {0f, 0f};
    /**
     * Reused buffers for the two finger positions in processMultitouch. They are mapped through
     * mInvertMatrix on every event.
     */
    private UPoint mTouchPoint1 = new UPoint(0, 0);
    private UPoint mTouchPoint2 = new UPoint(0, 0);
    private PaintFlagsDrawFilter mPaintFilter;
	private Paint mColorPaint = new Paint();

    /**
     * True while a two-finger gesture runs. onDraw hides the touch marker during that time.
     */
    private boolean mMultitouchAction = false;

    private RectF mPoolRectf = new RectF();
    
    private Path mViewportPath = new Path();
    
    private boolean mIsPreview = false; // flag for hiding all helper elements like skeleton and points
    public boolean mIsItemPreview = false;
    public boolean mDrawBound = true;
    public boolean mDrawBoundFrame = true;
    public boolean mBoldBoundFrame = false;
    /**
     * Set during single-finger ACTION_MOVE and cleared on touch up. It controls the blue circle
     * drawn at mPointer.
     */
    private boolean mShowMarker = false;
    public boolean mUseHandlers = true;
    public UPoint mSelectedPoint;
    public boolean mAllowSceneMovements = true;
    public boolean mAllowGestures;
    public boolean mNoBackground = false;
    public boolean mClipMovieArea = false;
    public boolean mApplyCamera = false;
    
	private Paint mPaint = new Paint();

	public StickmanView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}	
	
	public StickmanView(Context context) {
		super(context);
		init();
	}
	
	/**
	 * mIsPreview is set before init(), so a preview view never creates gesture detectors.
	 * onTouchEvent returns early in preview mode, so those detectors are never needed.
	 */
	public StickmanView(Context context, boolean isPreview) {
		super(context);
		mIsPreview = isPreview;
		init();
	}

	/**
	 * @param highlight if the bound frame should be drawn emphasized
	 */
	private void drawBound(Canvas canvas, boolean highlight) {
		// Fills four strips around the scene rectangle [0,w]x[0,h], each reaching out to ±4086,
		// with a translucent pane colour. The top strip covers the full width above the scene, the
		// right and left strips cover the sides, and the bottom strip covers the gap between x=0
		// and x=w.
		mPaint.setColor(PANE_COLOR);
		mPaint.setAlpha(220);
		mPaint.setStyle(Paint.Style.FILL);
		mViewportPath.reset();
		mViewportPath.addRect(-4086,        -4086,        4086,         0,    Path.Direction.CW);
		mViewportPath.addRect(mViewport[0], 0,            4086,         4086, Path.Direction.CW);
		mViewportPath.addRect(-4086,        0,            0,            4086, Path.Direction.CW);
		mViewportPath.addRect(0,            mViewport[1], mViewport[0], 4086, Path.Direction.CW);
		canvas.drawPath(mViewportPath, mPaint);
		
        mPaint.setAlpha(255);
        // The outline is drawn when explicitly requested, or, outside preview, when the current
        // frame has a solid background that would otherwise blend into the pane.
        if ((mDrawBoundFrame || (!mIsPreview && BackgroundData.isSolid(mScene.currentFrame().getBg()))) ) {
			
			// The highlighted version is a 6-pixel-wide blue line, used for the bold pass at the
			// end of onDraw. The normal version is a 1-pixel grey line.
			mPaint.setColor(highlight ? Color.parseColor("#1c5ea3") : BOUND_FRAME_COLOR);
			mPaint.setStrokeWidth(highlight ? 6 : 1);
			mPaint.setStrokeCap(Paint.Cap.SQUARE);
			mPaint.setStyle(Paint.Style.STROKE);
			canvas.drawLine(0, 0, mViewport[0], 0, mPaint);
			canvas.drawLine(mViewport[0], 0, mViewport[0], mViewport[1], mPaint);
			canvas.drawLine(mViewport[0], mViewport[1], 0, mViewport[1], mPaint);
			canvas.drawLine(0, mViewport[1], 0, 0, mPaint);
		}
	}

	/**
	 * Draws only the active unit's box, in dark grey. With no active unit nothing is drawn.
	 */
	private void drawBoundingBox(Canvas canvas, Frame lframe) {
		mPaint.setColor(Color.DKGRAY);
		if (mActiveUnit != null)
			mActiveUnit.getDrawer().drawBoundingBox(canvas, mPaint);
	}
	
	/**
	 * Builds the frame's camera transform into the shared mOpsMatrix and inverts it. This maps the
	 * scene corners to where the camera's view lies in scene coordinates. Any earlier content of
	 * mOpsMatrix is overwritten.
	 */
	private void drawCameraRectangle(Frame f, Canvas canvas, boolean gray) {
		f.mCameraMove.setMoveToMatrix(mOpsMatrix);
		mOpsMatrix.invert(mOpsMatrix);
		
		float[] pts = {
				0, 0,
				mScene.mSize.w, 0,
				mScene.mSize.w, mScene.mSize.h,
				0, mScene.mSize.h,
				0, 0
		};
		mOpsMatrix.mapPoints(pts);
		
		// Dividing by the view matrix multiplier keeps the stroke about 8 pixels wide on screen at
		// any zoom level.
		mPaint.setStrokeWidth(8 / MatrixUtils.getMatrixMultiplier(mMatrix));
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setPathEffect(new DashPathEffect(new float[] {10, 20}, 0));
		mPaint.setColor(Color.parseColor(gray ? "#555555" : "#1c5ea3"));
		
		// drawLines takes four floats per segment. Offset 0 with 8 floats draws p0-p1 and p2-p3.
		// Offset 2 with 8 floats draws p1-p2 and p3-p4. The fifth point repeats p0, so together
		// the two calls close the rectangle.
		canvas.drawLines(pts, 0, 8, mPaint);
		canvas.drawLines(pts, 2, 8, mPaint);
		// mPaint is shared by every drawing helper, so the dash effect must be cleared here or it
		// would leak into the next drawing.
		mPaint.setPathEffect(null);
	}
	
	/**
	 * The drawing order matters: each layer paints over the previous one. Background, grid and
	 * bound mask come first, then onion skin, real units, and finally the editing overlays, which
	 * are skipped in preview.
	 */
	private void drawFrame(Frame lframe, Canvas canvas, Matrix loadedMatrix) {
	    
		// The background is drawn if the setting is on or in preview, unless mNoBackground is set.
		// It is paled while a focus unit is set, meaning the unlocked unit name is non-empty.
		if ((StickmanApp.getSettings().mShowBg || mIsPreview) && !mNoBackground) {
			BackgroundData.BgDrawer.draw(lframe.getBg(), canvas, lframe.mBgMove, mScene, 
			        TextUtils.isEmpty(mScene.getUnlockedUnitName()) ? null : GraphicUtils.sPaleFilter,
			                mScene.currentFrame().mCameraMove);
		}
		
		if (StickmanApp.getSettings().mShowGrid && !mIsPreview) {
			drawGrid(canvas);
		}
		
		if (mDrawBound) drawBound(canvas, false);
		
		// There is no onion skin in preview, when the scene reports isStart, or when the onion
		// mode equals ONION_MODES[2].
		if (mIsPreview || mScene.isStart() || StickmanApp.AppSettings.ONION_MODES[2].equals(StickmanApp.getSettings().mOnion)) {
			// not showing any onion skin elements in those cases
		} else {
			// The whole previous frame is drawn grey only when no focus unit is set and the mode
			// is not ONION_MODES[0]. Otherwise only the faded skeletons of the previous frame are
			// shown.
			if (TextUtils.isEmpty(mScene.getUnlockedUnitName()) && !StickmanApp.AppSettings.ONION_MODES[0].equals(StickmanApp.getSettings().mOnion)) {
				for (Unit unit : mScene.getPreviousFrame().getUnits()) {  // show the whole scene
					unit.getDrawer().draw(canvas, GraphicUtils.sPlainGrayFilter, loadedMatrix, true);
				}
			} else {
				drawSkeletons(canvas, mScene.getPreviousFrame(), true); // show the skeleton only
			}
		}
		
        // Units that the scene reports as locked are drawn with the pale filter, so the focused
        // unit stands out.
        for (Unit unit : lframe.getUnits() ) {   // actual units
            unit.getDrawer().draw(canvas, mScene.isUnitLocked(unit) ? GraphicUtils.sPaleFilter : null, loadedMatrix, mIsPreview);
        }
		
		if (!mIsPreview) {
			
			// draw skeletons
			drawSkeletons(canvas, lframe, false);
			
			// draw camera rectangle of the current frame
			if (StickmanApp.getSettings().mShowCamera && !lframe.mCameraMove.isZero()) {
			    mScene.getIndexOf(lframe);
			    drawCameraRectangle(lframe, canvas, false);
			}
			
	        // draw handlers
            if (mUseHandlers) {
                // Handlers belong to the root master of the active unit and are hidden while a
                // point is captured, that is, during a drag. They use mMatrix, not loadedMatrix.
                Unit selectedUnit = getActiveUnit() == null ? null : getActiveUnit().getRootMaster(); 
                if (selectedUnit != null && selectedUnit.hasHandlers() && mCaptured == null) {
                  selectedUnit.getScaleHandler().getDrawer().draw(canvas, null, mMatrix, mIsPreview);
                  selectedUnit.getMoveHandler().getDrawer().draw(canvas, null, mMatrix, mIsPreview);
                  selectedUnit.getRotateHandler().getDrawer().draw(canvas, null, mMatrix, mIsPreview);
               }
            }
		}
	}

	private void drawGrid(Canvas canvas) {
		// The grid has baseSize columns across the viewport, and as many rows of square cells as
		// fit its height. Example: on a non-tablet with an 800x480 viewport, cellWidth is 80.
		// Vertical lines go at 80..720 (9 lines) and horizontal lines at 80..480 (6 lines). Every
		// fourth line uses the dark colour.
		int baseSize = EnvUtils.isTablet() ? 20 : 10;
		int cellWidth = (int) (mViewport[0] / baseSize);
		int numRows = (int) (mViewport[1] / cellWidth);
		
		mPaint.setAlpha(100);
		for (int i=1; i<baseSize; i++) {
			mPaint.setColor(i % 4 == 0 ? GRID_DARK_COLOR : GRID_LIGHT_COLOR);
			canvas.drawLine(i * cellWidth, 0, i * cellWidth, (float) mViewport[1], mPaint);
		}
		
		for (int i=1; i<=numRows; i++) {
			mPaint.setColor(i % 4 == 0 ? GRID_DARK_COLOR : GRID_LIGHT_COLOR);
			canvas.drawLine(0, i * cellWidth, (float) mViewport[0], i * cellWidth, mPaint);
		}
		mPaint.setAlpha(255);
	}
	
	/**
	 * Draws skeleton using items from {@param lframe}
	 */
    private void drawSkeletons(Canvas canvas, Frame lframe, boolean isFaded) {
		for (Unit unit : lframe.getUnits()) {
			unit.getDrawer().drawSkeleton(canvas, mPaint, isFaded, this);
		}
	}
    
    /**
     * touchPoint is already in scene coordinates. The steps are tried in priority order and the
     * first match returns. With no nearest point, everything is cleared and a scene drag is armed.
     */
    private void handleCommonTouchDown(float[] touchPoint) {
    	
        UPoint t = new UPoint(touchPoint[0], touchPoint[1]);
        UPoint closest = mScene.currentFrame().findNearestPoint(touchPoint[0], touchPoint[1]);
        if (closest == null) {
            mScene.currentFrame().selectPoint(null); // remove dots
            mSelectedPoint = null;
            mCaptured = null;
            mLastX = touchPoint[0];
            mLastY = touchPoint[1];
            selectUnit(null);
            return;
        }
        
        // Focus mode is on when an unlocked unit name is set. In that mode step 3 is skipped, so
        // only points of the focused unit or a handler can be captured.
        boolean locked = !TextUtils.isEmpty(mScene.getUnlockedUnitName());
        List<UPoint> pointsToTest = new LinkedList<UPoint>(); // the points that should have priority over those from different bones
        Unit selectedOrLocked = null;
        

        if (mActiveUnit != null && mActiveUnit.doesBelongToStructure(closest)) {
            /**
             *   If we want to check single bone for captured points,
             *   i.e. we selected that bone and touched it again.
             */
        	
            selectedOrLocked = mActiveUnit;
        } else if (locked) {
            /**
             *   If we want to check the last active bone, if we are in 'focus' mode.
             *   
             */
            selectedOrLocked = mScene.currentFrame().findUnitByExactName(mScene.getUnlockedUnitName());
            if (selectedOrLocked != null && !selectedOrLocked.doesBelongToStructure(closest))
                selectedOrLocked = null;
        } 
        
        // The list acts as a gate. Step 1 runs only when the nearest point belongs to the active
        // unit, or to the focused unit in focus mode.
        if (selectedOrLocked != null)
            pointsToTest.addAll(selectedOrLocked.getAllConnected()); // fill with points from active bone 
        
        // 1st step
        if (!pointsToTest.isEmpty() && MathUtils.getLength(touchPoint[0], touchPoint[1], closest.x, closest.y) < CAPTURE_RAD) {
            // Capturing a point disarms the scene drag, so ACTION_MOVE moves the point instead of
            // the scene.
            mLastX = -1;
            mLastY = -1;
            mTouchOffset[0] = touchPoint[0] - closest.x;
            mTouchOffset[1] = touchPoint[1] - closest.y;
            
            mScene.currentFrame().selectPoint(closest);
            mCaptured = closest;
            mSelectedPoint = mCaptured;
            Unit ownerUnit = mCaptured.getHostUnit();
            selectUnit(ownerUnit);
            onStartMove();
            return;
        }
        
        // 2nd step

        Unit element = mActiveUnit == null ? null : mActiveUnit.getRootMaster();
        // Handlers are hit-tested in the order move, rotate, scale, and the first one containing
        // the touch wins. The scene-drag origin is still recorded here, but ACTION_MOVE prefers
        // mCaptured while it is set.
        if (mUseHandlers && element != null && element.hasHandlers()) {
            for (AbstractHandler h : new AbstractHandler[] { element.getMoveHandler(), element.getRotateHandler(), element.getScaleHandler() }) {
                if (h.isPointInside(t)) {
                    mCaptured = h.getBasePoint();

                    selectUnit(h);
                    onStartMove();
                    mLastX = touchPoint[0];
                    mLastY = touchPoint[1];
                    return;
                }
            }
        }

        // 3th step
        
        if (!locked && MathUtils.getLength(touchPoint[0], touchPoint[1], closest.x, closest.y) < CAPTURE_RAD) {
            mLastX = -1;
            mLastY = -1;
            mTouchOffset[0] = touchPoint[0] - closest.x;
            mTouchOffset[1] = touchPoint[1] - closest.y;
            mScene.currentFrame().selectPoint(closest);
            mCaptured = closest;
            mSelectedPoint = mCaptured;
            Unit ownerUnit = mCaptured.getHostUnit();
            selectUnit(ownerUnit);
            onStartMove();
            return;
        }
        
        // Last step
        
        selectUnit(null); // clear skeleton highlighting
        mLastX = touchPoint[0];
        mLastY = touchPoint[1];
        mSelectedPoint = null;
        mCaptured = null;
        mScene.currentFrame().selectPoint(null);
    }
    
    public static Bitmap makeItemScreenshot(Context ctx, Manifest.Item item) {
        // Builds a throwaway scene, appends a frame, moves to the end and places the item at the
        // origin of that frame. It then renders it with a preview-mode view at multiplier 1 into a
        // bitmap of the scene's size.
        Scene scene = SceneManager.getInstance().createOneFrameScene();
        scene.addFrame();
        scene.ffToEnd();
        scene.instantiateItem(item, new UPoint(0, 0), scene.currentFrame());
        
        StickmanView dummyView = new StickmanView(ctx, true);
        dummyView.mDrawBound = false;
        dummyView.mDefaultMultiplier = 1f;
        Bitmap resultBitmap = Bitmap.createBitmap(scene.mSize.w, scene.mSize.h, Bitmap.Config.ARGB_8888);
        
        dummyView.mConstantXOffset = 0;
        dummyView.mConstantYOffset = 0;
        Canvas dummyCanvas = new Canvas(resultBitmap);
        dummyView.setScene(scene);
        dummyView.onDraw(dummyCanvas);
        
        Paint p = new Paint();
        p.setTextSize(20);
        p.setColor(0xff000000);
        // Clearing the matrix puts the label in bitmap pixels: text size 20, black, at (20,20),
        // drawn over the rendering.
        dummyCanvas.setMatrix(null);
        dummyCanvas.drawText(item.makeFullName(), 20, 20, p);
        
        return resultBitmap;
    }

	/**
	 * Applies the drag to every instance of the unit, matched by name, in the scene's active
	 * frames, so one gesture edits the whole active range. For a handler, the matching handler on
	 * each instance is looked up by its name.
	 */
	private void move(float x, float y) {
        
        String nameToMove = mActiveUnit.isHandler() ? mActiveUnit.getControlled().getName() : mActiveUnit.getName();

        for (Unit unit : mScene.getInstancesFromActiveFrames(nameToMove)) {
            if (mActiveUnit.isHandler()) 
            {
            	AbstractHandler h;
            	if ("scale_handler".equals(mActiveUnit.getName())) 
            		h =  unit.getScaleHandler();
            	else if ("rotate_handler".equals(mActiveUnit.getName()))
            		h = unit.getRotateHandler();
            	else 
            		h =  unit.getMoveHandler();
            	
            	// Each instance's handler gets its own copy of the captured position as its base
            	// point before its frame moves it to (x,y).
            	UPoint pivot = new UPoint(mCaptured);
            	h.setBasePoint(pivot);
            	unit.getOwnFrame().move(h.getBasePoint(), x, y);
            	continue;
            }
            
            // For ordinary points, the point with the same id is looked up in each instance, so
            // the same joint moves in every active frame.
            UPoint temp = unit.findPointById(mCaptured.getId());
            unit.getOwnFrame().move(temp, x, y);
            
        }
        
        // The handler's captured point is also set to the target, so the next move and the handler
        // drawing start from there.
        if (mActiveUnit.isHandler()) {
            mCaptured.x = x;
            mCaptured.y = y;
        }
        mPointer.set(mCaptured.x, mCaptured.y);
        invalidate();
    }

    /**
     * Ends the move and hides the attach points. Attachment is only tried when the active unit
     * reports isStraying.
     */
    private void onUpAction() {
		mScene.finishMove(mCaptured);
		mScene.currentFrame().exposeMPoints(false);
        mScene.currentFrame().exposeSPoint(false);
		
		if (mActiveUnit == null || !mActiveUnit.isStraying())
			return;
		
		boolean attached = false;
		
		String nameToAttach = mActiveUnit.isHandler() ? mActiveUnit.getControlled().getName() : mActiveUnit.getName();
		for (Unit unit : mScene.getInstancesFromActiveFrames(nameToAttach)) {
			// Using |= means one successful attach among the instances counts as attached, and
			// every instance still gets its attempt.
			attached |= unit.attemptAttach();
		}

		if (attached) {
		    if (StickmanApp.getSettings().mVibrate)
		        StickmanApp.vibrate(30);
		    
		    // A successful attach vibrates for 30 ms if enabled, leaves focus mode and selects the
		    // root master of the unit that was dragged.
		    mScene.setUnlockedUnitName(null);
		    selectUnit((mActiveUnit.isHandler() ? mActiveUnit.getControlled() : mActiveUnit).getRootMaster());
		}
	}
    
    /**
     * Multitouch support
     * 
     */
	private void processMultitouch(MotionEvent event) {
	    
	    // Two-finger gestures are ignored when scene movements are disabled. An
	    // IllegalArgumentException from the pointer reads is caught and printed, which drops that
	    // event.
	    if (!mAllowSceneMovements) {
	    	return;
	    }
	        
		try {
		    mTouchPoint1.x = event.getX(0);
	        mTouchPoint1.y = event.getY(0);
	        mTouchPoint2.x = event.getX(1);
	        mTouchPoint2.y = event.getY(1);
	        MatrixUtils.translatePoint(mInvertMatrix, mTouchPoint1);
	        MatrixUtils.translatePoint(mInvertMatrix, mTouchPoint2);
	        
	        int action = event.getAction();
	        
	        boolean up = (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP;
	        boolean down = (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN;
	        
	        // On a second finger down: if a unit is active, its root master is rotated and an undo
	        // snapshot is taken first. Otherwise the finger positions are recorded as the start of
	        // a shift.
	        if (down) {
	        	if (mSelectedPoint != null) {
	        		// The host unit's bounding box is refreshed before the two-finger gesture
	        		// starts.
	        		mSelectedPoint.getHostUnit().updateBoundingBox();
	        	}
	            mScaleGestureDetector.mUnitToZoom = null;
	            mScaleGestureDetector.mUnitToZoom = getActiveUnit() == null ? null : getActiveUnit().getRootMaster();
	            if (mScaleGestureDetector.mUnitToZoom != null) {
	                double angleInRad = MathUtils.getAngle(mTouchPoint1.x, mTouchPoint1.y, mTouchPoint2.x, mTouchPoint2.y);
	                float angle = (float) Math.toDegrees(angleInRad);
	                mScaleGestureDetector.onStartRotate(angle);
	                mScene.writeUndo();
	            } else {
	                mScaleGestureDetector.onStartShift(mTouchPoint1.x, mTouchPoint1.y, mTouchPoint2.x, mTouchPoint2.y);
	            }
	            
	            mMultitouchAction = true;
	        } else if (up) {
	        	if (mActiveUnit != null)
	        		mActiveUnit.onFinishMove();
	            mScaleGestureDetector.mUnitToZoom = null;
	            mMultitouchAction = false;
	        } else if (mScaleGestureDetector.mUnitToZoom != null) {
	            double angleInRad = MathUtils.getAngle(mTouchPoint1.x, mTouchPoint1.y, mTouchPoint2.x, mTouchPoint2.y);
	            float angle = (float) Math.toDegrees(angleInRad);
	            mScaleGestureDetector.onRotate(angle);
	        }
	        // Passing the event to the scale detector drives SceneScaleGestureListener, which
	        // scales the unit or zooms the scene.
	        mScaleGestureDetector.onTouchEvent(event);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
    }
	
	private void removeAllHandlers() {
		for (Unit unit : mScene.currentFrame().getUnits()) {
			unit.removeHandlers();
		}
	}

	public void fitSceneIntoScreen() {
		
		// Runs only when at least one constant offset is negative, that is, when the centred scene
		// does not fit the screen.
		if (mConstantXOffset >= 0 && mConstantYOffset >= 0)
			return;

		// The scene height is fitted to the screen height. Example: a screen 1080 pixels high,
		// multiplier 1 and scene height 540 give mScaleKoeff = 2. The scene is then centred
		// horizontally.
		mScaleKoeff = ScrProps.screenHeight / (mDefaultMultiplier * mScene.mSize.h);
		
		mConstantXOffset = (int) ((ScrProps.screenWidth - sceneScale() * mScene.mSize.w) / 2f);
		mConstantYOffset = 0;
	}

	public Unit getActiveUnit() {
	    if (mActiveUnit == null)
	        return null;
	    
	    // A handler resolves to its owner unit. A selected point with a slave resolves to that
	    // slave. Otherwise the raw active unit is returned.
	    if (mActiveUnit instanceof AbstractHandler)
	        return ((AbstractHandler) mActiveUnit).getOwner();
	    
	    if (mSelectedPoint != null) {
	        if (mSelectedPoint.hasSlave()) {
	            return mSelectedPoint.getSlave();
	        }
	    }
		return mActiveUnit;
	}
	
	public Scene getScene() {
		return mScene;
	}
	
	@Override
    protected SceneSize getSceneSize() {
	 return mScene.mSize;
    }

	public boolean hasActiveUnit() {
		return mActiveUnit != null;
	}

	@Override
	protected void init() {
		// super.init runs first. In the layout editor the method stops here, so nothing
		// app-specific is touched there.
		super.init();
		
		if (isInEditMode()) 
			return;
		
		// Clearing no flags and setting FILTER_BITMAP_FLAG makes bitmaps drawn through this canvas
		// filtered when scaled.
		mPaintFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
		mPaint.setAntiAlias(true);
		if (!mIsPreview) {
			mGestureDetector = new GestureDetector(getContext(), new SceneGestureListener());
			mScaleGestureDetector = new ExtScaleGestureDetector(getContext(), new SceneScaleGestureListener());
		}

		mColorPaint.setColor(PANE_COLOR);
		
		// A static value read by the handlers. It is refreshed again at every touch up, after zoom
		// may have changed mMatrix.
		AbstractHandler.sSceneMatrixMult = MatrixUtils.getMatrixMultiplier(mMatrix);
	}

	/**
	 * Focus mode is keyed on the root master's name. An unknown name leaves focus mode.
	 */
	public void lockOnUnit(String unitName) {
        Unit unit = mScene.currentFrame().findUnitByExactName(unitName);
        if (unit != null) {
            mScene.setUnlockedUnitName(unit.getRootMaster().getName());
            selectByName(unit.getRootMaster().getName());
        } else {
            mScene.setUnlockedUnitName(null);
        }
        invalidate();
    }

	/**
	 * Draws the current frame through the camera at the multiplier scaled by koeff into a bitmap
	 * of the scene's size. The multiplier is restored afterwards, and preview mode is switched on
	 * only for the draw.
	 */
	public Bitmap makeBitmapFromCurrentFrame(float koeff) {
		Bitmap nextFrameBitmap = Bitmap.createBitmap(mScene.mSize.w, mScene.mSize.h, Bitmap.Config.ARGB_8888);
		mApplyCamera = true;
		mConstantXOffset = 0;
		mConstantYOffset = 0;
		float prevMultiplier = mDefaultMultiplier;
		mDefaultMultiplier *= koeff;
		Canvas nextFrameCanvas = new Canvas(nextFrameBitmap);
		setPreviewMode(true);
		onDraw(nextFrameCanvas);
		setPreviewMode(false);
		mDefaultMultiplier = prevMultiplier;
		return nextFrameBitmap;
    }
	
	@Override
	public void onDraw(Canvas canvas) {
		
		// The canvas first gets the matrix from resetMatrix and the bitmap filter. Then it is
		// either clipped to the movie area or, when editing, filled with the pane colour.
		if (mScene == null)
			return;
		
        canvas.setMatrix(resetMatrix());

        canvas.setDrawFilter(mPaintFilter);
        
        if (mClipMovieArea) {
        	mPoolRectf.set(0, 0, mViewport[0], mViewport[1]);
        	canvas.clipRect(mPoolRectf);
        } else if (!mIsPreview) {
        	canvas.drawPaint(mColorPaint);
        }
        
        Matrix loadedMatrix = mMatrix;
        // The camera transform is applied in this order: scale by sceneScale times the camera
        // scale, then rotate, then translate. The camera's translation is scaled into view units
        // and added to the constant offsets.
        if (mApplyCamera) {
        	 mOpsMatrix.reset();
             PictureMove move = mScene.currentFrame().mCameraMove;
             mOpsMatrix.setScale(sceneScale() * move.scale, sceneScale() * move.scale);
             mOpsMatrix.postRotate(move.rotate);
             mOpsMatrix.postTranslate(mConstantXOffset + move.translate[0] * sceneScale(), mConstantYOffset + move.translate[1] * sceneScale());
             loadedMatrix = mOpsMatrix;
        }
        
        canvas.save();
        canvas.setMatrix(loadedMatrix);
        drawFrame(mScene.currentFrame(), canvas, loadedMatrix);
        
        
        if (!mIsPreview && mShowMarker && !mMultitouchAction) {
            // Radius 10 and stroke 4 are divided by the matrix multiplier, so the marker keeps its
            // on-screen size at any zoom.
            float multi = MatrixUtils.getMatrixMultiplier(mMatrix);
            mPaint.setColor(Color.BLUE);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(4 / multi);
            canvas.drawCircle(mPointer.x, mPointer.y, 10 / multi, mPaint);
            mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            mPaint.setStrokeWidth(1);
        }
        
        canvas.restore();
        
        // drawing the bound again, emphasized
        if (mBoldBoundFrame) drawBound(canvas, true);
    }
	
	public void onFrameChanged(int framePos, int rangePos) {		
		// Takes the selected unit of the frame at framePos and selects the unit with the same name
		// in the current frame. The selected point is found again by host name and id. The active
		// range then becomes rangePos alone.
		Unit unit = mScene.getFrameByIndex(framePos).getSelected();
		
		if (unit != null) {
			
			unit.removeHandlers();
			
			Unit found = mScene.currentFrame().findUnitByExactName(unit.getName());
			if (mSelectedPoint != null) {
			   mSelectedPoint = mScene.currentFrame().findPoint(mSelectedPoint.getHostUnit().getName(), mSelectedPoint.getId());
			}
			selectUnit(found);
			mScene.currentFrame().exposeMPoints(false);
			mScene.currentFrame().exposeSPoint(false);
		} else {
			selectUnit(null);  // nothing to select
			mSelectedPoint = null;
		}
		
		mScene.currentFrame().updateBoundingBoxes();
		mScene.setActiveRange(rangePos, rangePos);
		invalidate();
	}

	public void onItemPresenceChanged(Unit item, boolean isNowPresent) {
		if (mOnItemChangedListener != null) {
			mOnItemChangedListener.onUnitPresenceChanged(item, isNowPresent);
		}
	}

    public void onStartMove() {
        // The undo snapshot is written before anything moves, so a whole drag is undone in one
        // step. Every instance in the active frames prepares its handlers and its own start state.
        getScene().writeUndo();
        String nameToMove = mActiveUnit.isHandler() ? mActiveUnit.getControlled().getName() : mActiveUnit.getName();
        for (Unit unit : mScene.getInstancesFromActiveFrames(nameToMove)) {
            unit.ensureHandlers();
            unit.onStartMove();
            if (mActiveUnit.isHandler()) {
                if ("rotate_handler".equals(mActiveUnit.getName()))
                    unit.getRotateHandler().onStartMove();
                else if ("scale_handler".equals(mActiveUnit.getName()))
                	unit.getScaleHandler().onStartMove();
                else if ("move_handler".equals(mActiveUnit.getName())) 
                	unit.getMoveHandler().onStartMove();
            }
        }
    }

	@Override
	public boolean onTouchEvent(MotionEvent evt) {

		// Returning false in preview leaves events unconsumed. When gestures are allowed, the
		// gesture detector sees events first and a consumed double tap stops here.
		if (mIsPreview) {
			return false;
		}
		
		if (mAllowGestures && mGestureDetector.onTouchEvent(evt)){
			return true;
		}
		
		/**
		 * Common multi-touch handle
		 */
		if (evt.getPointerCount() == 2) {
			processMultitouch(evt);
			return true;
		} else if (evt.getPointerCount() > 2) {
			return true;
		}
		
		float[] touchPoint = new float[] {evt.getX(), evt.getY()}; 
    	inverseTransform(touchPoint);
    	
    	boolean redraw = true;
        switch (evt.getAction()) {
        case MotionEvent.ACTION_DOWN: {
        	handleCommonTouchDown(touchPoint);
        	break;
        }
        case MotionEvent.ACTION_MOVE: {
            // After a pinch, the remaining finger cannot move anything until it is lifted.
            if (mStopMoving)
                return true;

            mPointer.x = touchPoint[0];
            mPointer.y = touchPoint[1];
            
            // click & drag active item
            if (mCaptured != null) {
                move(touchPoint[0] - mTouchOffset[0], touchPoint[1] - mTouchOffset[1]);
                // move() invalidates by itself, so the shared invalidate at the end is skipped.
                redraw = false;
            } else if ((mLastX != -1 || mLastY != -1) // dragging empty spot to move scene
                    && mAllowSceneMovements) { 
                shift(touchPoint[0] - mLastX, touchPoint[1] - mLastY);
            }
            mShowMarker = true;
            break;
        }
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP: {
        	// Capture and offset are cleared on up or cancel. A handler drag ends by selecting the
        	// unit it controls, which is what getActiveUnit reports afterwards.
        	mStopMoving = false;
            mCaptured = null;
            
            onUpAction();
            mTouchOffset[0] = 0;
            mTouchOffset[1] = 0;
            if (mActiveUnit != null) {
            	
            	if (mActiveUnit.isHandler()) {
            		selectUnit(mActiveUnit.getControlled());
            	}
            	
                mActiveUnit.onFinishMove();
                if (mOnItemChangedListener!= null) {
                    mOnItemChangedListener.onBoneMoved(mActiveUnit, mCaptured, 0, 0);
                }
            }
            mPointer.set(touchPoint[0], touchPoint[1]);
            
            mShowMarker = false;
            AbstractHandler.sSceneMatrixMult = MatrixUtils.getMatrixMultiplier(mMatrix);
            break;
        }
        default:
            break;
        }
        
        if (redraw)
            invalidate();
        return true;
	}
	
	public void resetScaleGestureDetector() {
		// Replaces the detector and its listener with fresh ones, which discards any rotate, shift
		// or zoom state.
		mScaleGestureDetector = new ExtScaleGestureDetector(getContext(), new SceneScaleGestureListener());
	}
	
	/**
	 * Selects the next unit, or the previous one if there is no next unit
	 */
	public void selectAnother() {
		// If no next unit exists, selectNext leaves mActiveUnit null, and the previous unit is
		// tried instead.
		selectNext();
		if (mActiveUnit == null) {
			selectPrev();
		}
	}
    
	public void selectByName(String name) {
		// Picks the first unit in the current frame with that exact name. A null name throws from
		// equals, and no match deselects.
		Unit selected = null;
		for (Unit unit : mScene.currentFrame().getUnits()) {
			if (name.equals(unit.getName())) {
				selected = unit;
				break;
			}
		}
		selectUnit(selected);
	}
    
	/**
	 *  Shows skeleton and highlights bone
	 */
	public void selectNext() {
		selectUnit(mScene.currentFrame().getNextUnit(mActiveUnit));
		invalidate();
	}
    
	/**
	 *  Shows skeleton and highlights bone
	 */
	public void selectPrev() {
	    selectUnit(mScene.currentFrame().getPrevUnit(mActiveUnit));
	    invalidate();
	}
    
	public void selectUnit(Unit unit) {
		// Handlers of every unit in the current frame are removed before the new selection adds
		// its own.
		removeAllHandlers();
		
		mActiveUnit = unit;
		if (mActiveUnit != null) {
			mActiveUnit.select();
			
			if (mCaptured != null) {
    			// Attach targets are shown when a straying unit is dragged by its base point, or
    			// when a handler of a straying unit is dragged.
    			boolean condition1 = mActiveUnit.isStraying() && mCaptured.isBase();
    			boolean condition2 = mActiveUnit.isHandler() && mActiveUnit.getControlled().isStraying(); 
    			if (condition1 || condition2) {
    			    mScene.currentFrame().exposeMPoints(true);
    			    mActiveUnit.exposeSlavePoint(true);
    			}
			}

			// An enslaved unit gets its handlers on its root master, matching where drawFrame
			// looks for them.
			if (mActiveUnit.isEnslaved()) {
			    mActiveUnit.getRootMaster().ensureHandlers();
			} else {
			    mActiveUnit.ensureHandlers();
			}
            
			if (mOnItemChangedListener != null)
				mOnItemChangedListener.onSelected(getActiveUnit());
		} else {
			// Deselecting also drops any capture and clears selection marks in the current frame.
			mCaptured = null;
			mScene.currentFrame().unselectAll();
			
			if (mOnItemChangedListener != null)
				mOnItemChangedListener.onSelected(null);
		}
		invalidate();
	}
	
    public void setDrawBound(boolean mDrawBound) {
        this.mDrawBound = mDrawBound;
    }

    public void setOnSelectedListener(OnItemsChangedListener listener) {
		mOnItemChangedListener = listener;
	}

    public void setPreviewMode(boolean preview) {
        mIsPreview = preview;
        resetViewport();
    }

    public void setScene(Scene scene) {
		mScene = scene;
		updateViewportProps();
	}
	
    public void update() {
        
        // A selection left on another frame, for example after switching frames, is dropped.
        if (mActiveUnit != null && mActiveUnit.getOwnFrame() != mScene.currentFrame()) {
            selectUnit(null);
            mCaptured = null;
        }
        
        invalidate();
    }
    
    // recomputes offsets and viewport for the current scene
    public void updateViewportProps() {
        
        if (mScene == null) {
            return;
        }
        
        // Centres the scene, scaled by mDefaultMultiplier, on the screen. Example: a 1280x720
        // screen and a 640x360 scene at 1.5 give 960x540 and offsets (160, 90). The viewport stays
        // in scene units.
        mConstantXOffset = (int) ((ScrProps.screenWidth - mScene.mSize.w * mDefaultMultiplier) / 2f);
        mConstantYOffset = (int) ((ScrProps.screenHeight - mScene.mSize.h * mDefaultMultiplier) / 2f);
        
        mViewport = new float[] { mScene.mSize.w, mScene.mSize.h };
        
        resetViewport();
    }
    
    /**
     * Holds the two-finger rotate and shift state. mUnitToZoom is set on second finger down and
     * copied by the listener in onScaleBegin.
     */
    private class ExtScaleGestureDetector extends ScaleGestureDetector {

        float mStartX1, mStartX2, mStartY1, mStartY2;

        Unit mUnitToZoom;

        float mCurrAngle = 0;

        public ExtScaleGestureDetector(Context context, ScaleGestureDetector.OnScaleGestureListener listener) {
            super(context, listener);
        }

        /**
         * @param fr absolute rotation angle in degrees
         */
        void onRotate(float fr) {
            // Rotates by the change since the last call, around the unit's centre. Example: start
            // at 30°, then 45°, gives a 15° rotation, and 45 is stored.
            UPoint center = mUnitToZoom.getCenter();
            mUnitToZoom.rotateUnit(fr - mCurrAngle, center.x, center.y); // instant rotating

            mCurrAngle = fr;
            invalidate();
        }

        public void onStartRotate(float angle) {
            mCurrAngle = angle;
        }

        public boolean onShift(float x1, float y1, float x2, float y2) {
            float[] vec1 = new float[] {
                    x1 - mStartX1,
                    y1 - mStartY1
            };
            
            float[] vec2 = new float[] {
                    x2 - mStartX2,
                    y2 - mStartY2
            };
            
            // The shift happens only if the two finger displacements point the same way strongly
            // enough. Example: both fingers move by (15,10), so the dot product is 325; the scene
            // shifts by (22.5,15) and the starts reset. Fingers moving apart give a negative
            // product, so nothing happens.
            if (vec1[0] * vec2[0] + vec1[1] * vec2[1] < 200) {
                return false;
            }
            
            shift(vec1[0] * 1.5f, vec1[1] * 1.5f);
            
            mStartX1 = x1;
            mStartX2 = x2;
            mStartY1 = y1;
            mStartY2 = y2;

            return true;
        }

        public void onStartShift(float x1, float y1, float x2, float y2) {
            mStartX1 = x1;
            mStartX2 = x2;
            mStartY1 = y1;
            mStartY2 = y2;
        }

    };


    
	private class SceneScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

		Matrix mStartScaleMatrix;
		float[] mCenter;
		Unit mUnitToZoom;
		
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			
			// The square root damps the pinch. Example: a factor of 1.21 scales by 1.1.
			float singleScaleKoeff = (float) Math.sqrt(detector.getScaleFactor());
			
			if (mUnitToZoom == null) {
				
				// Scene zoom proceeds inside (MIN_ZOOM, MAX_ZOOM). Outside that range it proceeds
				// only when the factor moves the zoom back toward the range.
				boolean normalRange = mScaleKoeff < MAX_ZOOM && mScaleKoeff > MIN_ZOOM;
				boolean startZoomingOut = mScaleKoeff < MIN_ZOOM && singleScaleKoeff > 1;
				boolean startZoomingIn = mScaleKoeff > MAX_ZOOM && singleScaleKoeff < 1;
				if (!normalRange && !startZoomingOut && !startZoomingIn)
					return true;
				
				if (mCenter == null)
					mCenter = new float[2];
				mCenter[0] = detector.getFocusX();
				mCenter[1] = detector.getFocusY();
				// The pinch focus is mapped into scene coordinates so simpleScale zooms around the
				// point under the fingers.
				mInvertMatrix.mapPoints(mCenter);
				
				simpleScale(mScaleKoeff * singleScaleKoeff, mCenter, mStartScaleMatrix);
			} else {
				mUnitToZoom.scaleBy(singleScaleKoeff, true);
				invalidate();
			}

			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// The unit is read from the detector, and a copy of the current view matrix is kept as
			// the reference for scene zooming.
			mUnitToZoom = ((ExtScaleGestureDetector)detector).mUnitToZoom;
			mStartScaleMatrix = new Matrix(mMatrix);
			mCenter = new float[] {detector.getFocusX(), detector.getFocusY()};
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			// Blocks single-finger moves until the finger lifts, and refreshes bounding boxes
			// after the unit or view has changed.
			mStopMoving = true;
			mCenter = null;
			mStartScaleMatrix = null;
			((ExtScaleGestureDetector)detector).mUnitToZoom = null;
			mUnitToZoom = null;
			Scene scene = mScene;
			Frame activeFrame = scene.currentFrame();
			activeFrame.updateBoundingBoxes();
		}
		
	}
	
	class SceneGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Opens the properties screen only when the setting is on, a non-handler unit is
            // active and the view sits in MainActivity2. The double tap is consumed either way.
            if (StickmanApp.getSettings().mUseDoubleClick && hasActiveUnit() && !(mActiveUnit instanceof AbstractHandler)
            			&& getContext() instanceof MainActivity2) {
                ((MainActivity2) getContext()).showProps();
            	return true;
            } else {
                return true;
            }
        }
        
        @Override
        public void onLongPress(MotionEvent e) {
        }    
    };

}
