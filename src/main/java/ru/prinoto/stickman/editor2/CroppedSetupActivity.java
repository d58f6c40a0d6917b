/*
 * Screen for previewing a cropped bitmap with an outline, where the user picks the outline's color
 * and width. onCreate takes the bitmap and border path left in AppStatic, hands them to the nested
 * ItemPreview view, and wires the width seek bar, the color button and the color panel's close
 * button. Color choices arrive as local "color_changed" broadcasts, received only between onStart
 * and onStop. ItemPreview draws the bitmap through the mover's matrix over a checkered background
 * with its outline and an edge line, and can render the result into a cropped bitmap scaled down
 * by the screen multiplier.
 */
package ru.prinoto.stickman.editor2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.fingerpaint.R;

import ru.prinoto.stickman.editor2.fingerpaint.SaveTools;
import ru.prinoto.stickman.editor2.holocolorpicker.PaletteFragment;
import ru.prinoto.stickman.editor2.holocolorpicker.PickerFragment;
import ru.prinoto.stickman.editor2.widget2.PictureMoverView;

@Deprecated
public class CroppedSetupActivity extends BaseActivity {

	public static final String EXTRA_RESULT_ACTION = "extra_result_action";
	private ImageButton mColor;
	private RelativeLayout mColorContainer;
	private PickerFragment mPickerFragment;
	private PaletteFragment mPaletteFragment;
	public Bitmap mCropped;
	public Path mBorderPath;
	private SeekBar mSeekBorder;
	private ImageButton mDoCreate;
	public ItemPreview mPreview;
	/**
	 * Screen multiplier, read once when the class loads. Result bitmaps and edge paddings are
	 * divided by it.
	 */
	private static float SCALE = ScrProps.getMultiplier();
	private int mEdgeId;
	/**
	 * Set on the first palette open, so the width and color defaults are applied only once.
	 */
	private boolean mColorFragUsed = false;
	
	private BroadcastReceiver mFragmentsReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("color_changed".equals(intent.getAction())) {
				// Red is the fallback when the broadcast carries no color extra. onColorChanged
				// ignores the style argument.
				int color = intent.getIntExtra("color_changed_extra", 0xffff0000);
				onColorChanged(color, Paint.Style.STROKE);
			}
			
		}
		
	};
	
	
	/**
	 * Runs only when the intent has an edge_bundle. The edge length defaults to 200 and the id to
	 * -1 when their keys are absent.
	 */
	private void processEditEdge() {
		Bundle edgeData = getIntent().getBundleExtra("edge_bundle");
		mPreview.mEdgeLength = edgeData.getFloat("edge_length", 200.0f);
		mEdgeId = edgeData.getInt("edge_id", -1);
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes an open color panel and leaves the screen only when the panel is
		// already hidden.
		if (mColorContainer.getVisibility() == View.VISIBLE)
			mColorContainer.setVisibility(View.GONE);
		else
			super.onBackPressed();
	}
	
	public void onColorChanged(int color, Paint.Style fill) {
		mPreview.mBorderColor = color;		
		mPreview.invalidate();		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScrProps.initialize(this);		
				
		UIUtils.basicWindowSetup(this);
		
		setContentView(R.layout.cut_item_setup);
		
		mPreview = (ItemPreview) findViewById(R.id.item_preview);
		
		mCropped = AppStatic.sResult;
		mBorderPath = AppStatic.sResultBorder;
		
		// Without both parts of the result there is nothing to preview, so the screen closes
		// before any view is wired.
		if (mCropped == null || mBorderPath == null) {
			finish();
			return;
		}

		mPreview.setData(mCropped, mBorderPath);
		
		mPickerFragment = new PickerFragment();
		mPaletteFragment = new PaletteFragment();		
		
		
		mSeekBorder = (SeekBar) findViewById(R.id.seek_border_width);
		mSeekBorder.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				CroppedSetupActivity.this.onWidthChanged(progress);					
			}
		});
		
		mColor = (ImageButton) findViewById(R.id.select_color);
		mColor.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showPalette();

				// The first open sets the width to half the seek bar's range (max 100 gives 50)
				// and resets the color to red.
				if (!mColorFragUsed) {
					int progress = mSeekBorder.getMax() / 2;
					mSeekBorder.setProgress(progress);
					onWidthChanged(progress);
					onColorChanged(0xffff0000, Paint.Style.STROKE);
				}
				mColorFragUsed  = true;
			}
		});
		
		mDoCreate = (ImageButton) findViewById(R.id.do_create_item);
		mDoCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                broadcastResult();
                finish();
            }
        });
		
		mColorContainer = (RelativeLayout) findViewById(R.id.drawing_settings_container);
		
		ImageButton close = (ImageButton) findViewById(R.id.close_brush_sett);
		close.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				mColorContainer.setVisibility(View.GONE);				
			}
		});
		
		mPaletteFragment.setCurrentColor(mPreview.mBorderColor);
		
		if (getIntent().hasExtra("edge_bundle"))
			processEditEdge();

		mColorContainer.setVisibility(View.GONE);
		
		Analytics.screenView("croppedsetup");
	}
	
	/**
	 * Nothing is written to outState, and the super call is left out.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	protected void onStart() {
        super.onStart();
		// Registering here and unregistering in onStop keeps the receiver active only while the
		// screen is visible.
		IntentFilter filter = new IntentFilter();
		filter.addAction("color_changed");
		LocalBroadcastManager.getInstance(this).registerReceiver(mFragmentsReceiver, filter);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mFragmentsReceiver);
	}

	private void broadcastResult() {
		
	}

	/**
	 * The seek progress is used directly as the stroke width in pixels. getResultBB also uses it
	 * as the outward inset.
	 */
	public void onWidthChanged(int width) {
		mPreview.mBorderWidth = width;
		mPreview.invalidate();
	}
	
	public void showPalette() {
		mColorContainer.setVisibility(View.VISIBLE);		
	}

	public static class ItemPreview extends PictureMoverView {

		private Bitmap mCropped;
		private Matrix mOpMatrix = new Matrix();
		private Paint mPaint;
		private Paint mBgPaint = new Paint();
		/**
		 * Zero means no outline is drawn.
		 */
		private int mBorderWidth = 0;
		private int mBorderColor = 0xffff0000;
		private float mEdgeLength = 300;
		private Path mBorderPath;
		private Path mDimArea = new Path();
		private Paint mDimPaint = new Paint();
		/**
		 * Offset that centers the cropped bitmap on screen before the user's transform applies;
		 * setData fills it.
		 */
		private float[] mInitialOffset = new float[2];

		public ItemPreview(Context context, AttributeSet attrs) {
			super(context, attrs);

			mPaint = new Paint();
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			mPaint.setAntiAlias(true);
			// The bitmap area is the full screen, so mBmX and mBmY are 0 and the four dim
			// rectangles have zero thickness.
			mBmWidth = ScrProps.screenWidth;
			mBmHeight = ScrProps.screenHeight;
			mBmX = (ScrProps.screenWidth - mBmWidth)/2;
			mBmY = (ScrProps.screenHeight - mBmHeight)/2;
			mDimArea.addRect(0, 0, ScrProps.screenWidth, mBmY, Path.Direction.CCW);
			mDimArea.addRect(0, 0, mBmX, ScrProps.screenHeight, Path.Direction.CCW);
			mDimArea.addRect(0, mBmY + mBmHeight, ScrProps.screenWidth, ScrProps.screenHeight, Path.Direction.CCW);
			mDimArea.addRect(mBmX + mBmWidth, 0, ScrProps.screenWidth, ScrProps.screenHeight, Path.Direction.CCW);
			mDimPaint.setColor(Color.parseColor("#ff444444"));
			mDimPaint.setStyle(Paint.Style.FILL);
			
			Bitmap bgBm = BitmapFactory.decodeResource(getResources(), R.drawable.checkers_weak);
	        BitmapShader shader = new BitmapShader(bgBm, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

	        mBgPaint.setShader(shader);
		}
		
		private PointF calcEdgeLineStart() {
			// Centers a horizontal segment of mEdgeLength in the view. Width 1080 and length 300
			// give x = 540 - 150 = 390, at half height.
			float edgeX = getWidth() / 2 - mEdgeLength/2;
			float edgeY = getHeight() / 2;
			return new PointF(edgeX, edgeY);
		}
		
		private void doDraw(Canvas canvas, Matrix m, boolean drawEdge) {

			mPaint.setColor(mBorderColor);
			mPaint.setStrokeWidth(mBorderWidth);
			mPaint.setStyle(Paint.Style.STROKE);
			
			// Works on a copy, so closing and transforming never change the stored border path.
			// The outline is stroked first and the bitmap is drawn over it.
			Path scaledPath = new Path(mBorderPath);
			scaledPath.close();
			scaledPath.transform(m);
			if (mBorderWidth != 0) {				
				canvas.drawPath(scaledPath, mPaint);			
			}			
			canvas.drawBitmap(mCropped, m, null);
			
			// Drawn only on screen, never into the result bitmap, and skipped when the length is
			// zero.
			if (drawEdge && mEdgeLength != 0.f) {
				mEdgePaint.setColor(0xff000000);
				mEdgePaint.setStyle(Paint.Style.STROKE);
				mEdgePaint.setStrokeWidth(10);
				
				PointF edgeStart = calcEdgeLineStart();
				canvas.drawLine(edgeStart.x, edgeStart.y, edgeStart.x + mEdgeLength, edgeStart.y, mEdgePaint);
			}
		}
		
		private SaveTools.Edge getEdgeResult() {
			
			SaveTools.Edge edge = new SaveTools.Edge();
			
			RectF resultRectInImageSpace = getResultBB();
			
			PointF edgeStart = calcEdgeLineStart();
						
			Bitmap data = makeResultBitmap();			

			edge.mBitmap = data;
			// Paddings run from the result box's corner to the edge start and are divided by SCALE
			// to match the downscaled bitmap.
			edge.mXPad = (edgeStart.x - resultRectInImageSpace.left) / SCALE;
			edge.mYPad = (edgeStart.y - resultRectInImageSpace.top) / SCALE;
			edge.mLength = mEdgeLength;
			
			return edge;
		}

		private Paint mEdgePaint = new Paint();

		private int mBmWidth;
		private int mBmHeight;
		int mBmX;
		int mBmY;
		
		/**
		 * Builds the crop box. It takes the bitmap bounds grown by the border width on every side,
		 * maps them through the current matrix, widens the box to include both ends of the edge
		 * line one pixel below its center, then clips it to the bitmap area.
		 */
		private RectF getResultBB() {
			
			RectF dst = new RectF();
			dst.set( 0, 0, mCropped.getWidth(), mCropped.getHeight());						
			
			// включаем бордюр
			dst.inset(-mBorderWidth, -mBorderWidth);
			
			
			// трансформация
			Matrix m = matrix();
			m.mapRect(dst);
			
			PointF edgeStart = calcEdgeLineStart();
			
			dst.union(edgeStart.x, edgeStart.y+1);
			dst.union(edgeStart.x + mEdgeLength, edgeStart.y+1);
			
			dst.intersect(new RectF(mBmX, mBmY, mBmX+mBmWidth, mBmY+mBmHeight));
			
			return dst;
		}
		
		private Bitmap getItemBitmap() {
			Bitmap base = Bitmap.createBitmap(ScrProps.screenWidth, ScrProps.screenHeight, Bitmap.Config.ARGB_8888);
			return Bitmap.createBitmap(base, mBmX, mBmY, mBmWidth + mBmX, mBmHeight + mBmY);
		}
		
		private Bitmap makeResultBitmap() {			
			
			// Draws into a screen-sized bitmap so the crop box, which is clipped to that area, can
			// be cut straight from it. Casting to int drops fractional pixels.
			Bitmap base = Bitmap.createBitmap(ScrProps.screenWidth, ScrProps.screenHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(base);		
			doDraw(canvas, matrix(), false);
			
			RectF rectToCut = getResultBB();
			
			Bitmap result = Bitmap.createBitmap(base, (int)rectToCut.left, (int)rectToCut.top, (int)rectToCut.width(), (int)rectToCut.height());
			// A 600x400 cut with SCALE 2 becomes 300x200, with filtering.
			result = Bitmap.createScaledBitmap(result, (int)(result.getWidth() / SCALE), (int)(result.getHeight() / SCALE), true);
			
			return result;
		}
		
		/**
		 * Reuses one Matrix, so the returned object changes on the next call. preConcat makes
		 * mMatrix apply first and the centering offset after it.
		 */
		private Matrix matrix() {		
			mOpMatrix.reset();
			mOpMatrix.setTranslate(mInitialOffset[0], mInitialOffset[1]);
			mOpMatrix.preConcat(mMatrix);
			return mOpMatrix;
		}

		@Override
		public void onDraw(Canvas canvas) {
            canvas.drawColor(0xffffffff);
			// In the layout editor only the white fill is drawn.
			if (isInEditMode())
				return;           
			canvas.drawPaint(mBgPaint); 
			
			doDraw(canvas, matrix(), true);
			
			// Drawn last so the dim path covers everything outside the bitmap area.
			canvas.drawPath(mDimArea, mDimPaint);
		}

		@Override
		public void commit() {
		}

		public void setData(Bitmap cropped, Path borderPath) {
			mCropped = cropped;
			mBorderPath = borderPath;
			// Integer halves center the bitmap. A 1080-wide screen and a 500-wide bitmap give an x
			// offset of 540 - 250 = 290.
			mInitialOffset[0] = ScrProps.screenWidth/2 - mCropped.getWidth()/2;
			mInitialOffset[1] = ScrProps.screenHeight/2 - mCropped.getHeight()/2;
		}
		

	}

}
