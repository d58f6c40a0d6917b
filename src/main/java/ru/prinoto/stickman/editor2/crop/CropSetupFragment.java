/*
 * Lets the user place bitmaps against a horizontal guide line and turns each into a cropped image
 * with padding for the calling activity. The fragment gets its bitmaps from setup, shows the first
 * in an ItemPreview and sizes the guide line from the "edge_length" argument. ItemPreview draws
 * the bitmap through its mMove matrix. returnData reuses that one preview to crop every bitmap,
 * stores each crop through SvgBitmapsRepository, and packs the resulting strings, the first crop's
 * padding and any incoming "payload" bundle into an Intent. The color button, the width slider and
 * ColorEvents only recolor or redraw the preview.
 */
package ru.prinoto.stickman.editor2.crop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.fingerpaint.R;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.prinoto.stickman.core.PictureMove;
import ru.prinoto.stickman.editor2.data.assets.SvgBitmapsRepository;
import ru.prinoto.stickman.editor2.events.ColorEvent;
import ru.prinoto.stickman.editor2.widget2.core.PictureMoverView;

public class CropSetupFragment extends Fragment {

    private static final String TAG = "CropSetupFragment";

    /**
     * Draws mCropped through mMove's matrix over a checker fill, with a guide line centered
     * horizontally at half the screen height; the same matrix also drives the off-screen crop.
     */
    public static class ItemPreview extends PictureMoverView {

        private static final boolean DRAW_DEBUG = false;

        private static final String TAG = "CropItemFrag";
        private final Matrix mOpMatrix = new Matrix();
        private final Paint mPaint = new Paint();
        private final Paint mEdgePaint = new Paint();
        private final Paint mCheckersShader;

        private Bitmap mCropped;

        private int mBorderColor = Color.RED;

        /**
         * Guide line length in pixels; onViewCreated replaces it from the arguments, and at zero
         * no line is drawn.
         */
        private float mEdgeLength = 300;

        /**
         * Divides the guide line's 10-pixel stroke, so a value of 2 draws it 5 pixels wide.
         */
        public float MOD_SCALE = 1;

        public ItemPreview(Context context, AttributeSet attrs) {
            super(context, attrs);

            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setAntiAlias(true);

            Bitmap pixel = BitmapFactory.decodeResource(getResources(), R.drawable.checkers_weak);
            mCheckersShader = new Paint();
            mCheckersShader.setShader(new BitmapShader(pixel, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        }

        @Override
        public void commit() {

        }

        /**
         * Adds the guide line's start minus half the bitmap size to mMove's existing translation,
         * using mEdgeLength as it is at the time of the call. For a 1080-pixel-wide screen and a
         * 300 line the start x is 390, so a 200-wide bitmap shifts x by 290.
         */
        public void setData(Bitmap bm) {
            mCropped = bm;
            mMove.translate[0] += calcEdgeLineStart(1).x - mCropped.getWidth()/2f;
            mMove.translate[1] += calcEdgeLineStart(1).y - mCropped.getHeight()/2f;
        }

        private Matrix matrix() {
            mOpMatrix.reset();
            mMove.toMatrix(mOpMatrix);
            return mOpMatrix;
        }

        @Override
        public void onDraw(Canvas canvas) {
            canvas.drawColor(Color.WHITE);

            if (isInEditMode()) {
                return;
            }

            doDraw(canvas, matrix(), true);
        }

        /**
         * Draws only the bitmap into a transparent canvas twice the screen size, with the move and
         * the guide-line start both shifted by half a screen. It then cuts out the bitmap's mapped
         * bounds, clipped to that canvas.
         */
        private CropResult makeResultBitmapBig() {

            PictureMove autoMove = new PictureMove(mMove);
            Matrix opMatrix = new Matrix();

            int bmW = ScrProps.screenWidth*2;
            int bmH = ScrProps.screenHeight*2;

            Canvas canvas;
            Bitmap bitmapResult = Bitmap.createBitmap(bmW, bmH, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmapResult);

            float xc = ScrProps.screenWidth/2f;
            float yc = ScrProps.screenHeight/2f;

            RectF scrRect = new RectF(0, 0, bmW, bmH);

            PointF edge = calcEdgeLineStart(1);
            edge.offset(xc, yc);

            // move PM to its operational position
            autoMove.translate[0] += xc;
            autoMove.translate[1] += yc;

            autoMove.toMatrix(opMatrix);
            doDraw(canvas, opMatrix, false);

            RectF cropRect = new RectF(0f, 0f, mCropped.getWidth(), mCropped.getHeight());
            opMatrix.mapRect(cropRect);
            cropRect.intersect(scrRect);

            mPaint.setColor(Color.CYAN);

            // Padding is the guide-line start measured from the crop's corner: on a 1080x1920
            // screen with a 300 line the start (390, 960) becomes (930, 1920), and a crop at (800,
            // 1700) gives xpad 130 and ypad 220.
            float xpad = edge.x - cropRect.left;
            float ypad = edge.y - cropRect.top;
            // now extract the needful
            bitmapResult = Bitmap.createBitmap(bitmapResult, (int) cropRect.left, (int) cropRect.top,
                    (int) cropRect.width(), (int) cropRect.height());
            // The cut truncates the float rectangle to ints, and CropResult's second field is left
            // null.
            return new CropResult(bitmapResult, null, xpad, ypad);
        }

        private RectF getPreviewBB() {
            RectF bb = new RectF(0, 0, mCropped.getWidth(), mCropped.getHeight());
            matrix().mapRect(bb);
            PointF edge = calcEdgeLineStart(1);
            bb.union(edge.x, edge.y+ 1);
            bb.union(edge.x+mEdgeLength, edge.y + 1);
            return bb;
        }

        /**
         * Draws nothing while mCropped is null. The canvas matrix is cleared for the checker fill
         * and the guide line so they stay in view coordinates, and is set to m only for the
         * bitmap; without smallscale only the bitmap is drawn.
         */
        private void doDraw(Canvas canvas, Matrix m, boolean smallscale) {
            if (mCropped != null) {

                canvas.setMatrix(null);

                if (smallscale) {
                    canvas.drawPaint(mCheckersShader);
                }

                canvas.setMatrix(m);

                mPaint.setColor(mBorderColor);
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setColor(Color.BLACK);

                canvas.drawBitmap(mCropped, 0, 0, null);

                canvas.setMatrix(null);

                if (smallscale && mEdgeLength != 0) {
                    mEdgePaint.setColor(Color.BLACK);
                    mEdgePaint.setStyle(Paint.Style.STROKE);
                    mEdgePaint.setStrokeWidth(10f/MOD_SCALE);
                    PointF edge = calcEdgeLineStart(1);
                    canvas.drawLine(edge.x, edge.y, edge.x + mEdgeLength, edge.y, mEdgePaint);
                }
            }
        }

        /**
         * With scale 1, which every call here passes, a 1080x1920 screen and a 300 line give (390,
         * 960): centered horizontally and half the screen height down.
         */
        private PointF calcEdgeLineStart(float scale) {
            float dx = (ScrProps.screenWidth - mEdgeLength)/2f/scale;
            float dy = ScrProps.screenHeight/2f/scale;
            return new PointF(dx, dy);
        }

        public CropResult result() {
            return makeResultBitmapBig();
        }

    }

    /**
     * setup stores the caller's list object itself and getBitmaps returns that same object; the
     * first entry is previewed and supplies the result's padding.
     */
    private List<Bitmap> mCropResults = new ArrayList<>();
    public ItemPreview mPreview;

    // color picker
    private ImageButton mOpenColorBtn;
    private RelativeLayout mColorContainer;
    private boolean mColorFragUsed = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_vector_setup, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        // Shows the first bitmap, or BitmapUtils.pixel when there is none; setData runs before
        // mEdgeLength is read from the arguments, so it offsets by the view's initial 300.
        mPreview = (ItemPreview) view.findViewById(R.id.fragment_vector_setup_preview);
        mPreview.setData(frontBitmap());

        Bundle args = getArguments();
        // A fragment without arguments throws NullPointerException here; without "edge_length" the
        // line is 200 long.
        Preconditions.checkNotNull(args);
        mPreview.mEdgeLength = args.getFloat("edge_length", 200f);

        setupBorderPanel();
    }

    private Bitmap frontBitmap() {

        // An empty list, as in a fragment restored after recreation before setup() runs, falls
        // back to BitmapUtils.pixel.
        Optional<Bitmap> front = FluentIterable.from(mCropResults).first();
        if (front.isPresent()) {
            return front.get();
        }
        return BitmapUtils.pixel;
    }

    /**
     * The callable runs only on subscription, on the subscriber's scheduler. The context and
     * activity intent are read at call time, so call this while attached and after the view
     * exists. With no bitmaps, get() throws and the Single fails.
     */
    public Single<Intent> returnData() {

        final SvgBitmapsRepository svgBitmapsRepository = new SvgBitmapsRepository(requireContext());
        Intent initialIntent = requireActivity().getIntent();

        return Single.fromCallable(() -> {
            // Every bitmap is swapped into the preview's mCropped and cropped with the preview's
            // current move, so all of them share one position, and the last one stays in the
            // preview.
            List<Pair<CropResult, String>> results = FluentIterable.from(mCropResults)
                    .transform(b -> {
                        mPreview.mCropped = b;
                        CropResult res = mPreview.result();
                        return new Pair<>(res, svgBitmapsRepository.storeEmbeddedBitmap(res.bitmap));
                    }).toList();

            List<String> urls = FluentIterable.from(results)
                    .transform(p -> p.second).toList();
            CropResult resultData = results.stream().findFirst().get().first;

            ArrayList<String> urlsAList = new ArrayList<>(urls);
            final Intent bundledIntent = new Intent();
            bundledIntent.putExtra("xpad", resultData.xpad);
            bundledIntent.putExtra("ypad", resultData.ypad);
            // One URL goes under "crop_command" as a string, and more than one go under
            // "crop_command_multi" as a String array.
            if (urlsAList.size() == 1) {
                bundledIntent.putExtra("crop_command", urls.get(0));
            } else {
                bundledIntent.putExtra("crop_command_multi", urlsAList.toArray(new String[] {}));
            }

            if (initialIntent.hasExtra("payload")) {
                bundledIntent.putExtra("payload",
                        initialIntent.getBundleExtra("payload"));
            }

            return bundledIntent;
        });
    }

    public void setup(List<Bitmap> cropResults) {
        mCropResults = cropResults;
    }

    public List<Bitmap> getBitmaps() {
        return mCropResults;
    }

    /* Color picker */

    private void setupBorderPanel() {
        // The controls are looked up in the activity's content view, not in this fragment's
        // layout; the open-color button is shown and then set to GONE at the end.
        Activity activity = getActivity();
        View mainView = activity.findViewById(android.R.id.content);
        mOpenColorBtn = mainView.findViewById(R.id.crop_fragment_color_btn);
        mOpenColorBtn.setVisibility(View.VISIBLE);

        SeekBar widthSeekBar = mainView.findViewById(R.id.seek_border_width);
        widthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                onWidthChanged(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        mOpenColorBtn.setOnClickListener(v -> {
            showPalette();
            // Only the first click resets the slider to half its maximum and applies red.
            if (!mColorFragUsed) {
                widthSeekBar.setProgress(widthSeekBar.getMax() / 2);
                onWidthChanged(widthSeekBar.getMax() / 2);
                onColorChanged(Color.RED, Paint.Style.STROKE);
            }
            mColorFragUsed = true;
        });

        // The lambda reads mColorContainer at click time, after the next line has assigned it.
        mainView.findViewById(R.id.close_brush_sett).setOnClickListener(v ->
                mColorContainer.setVisibility(View.GONE));
        mColorContainer = mainView.findViewById(R.id.drawing_settings_container);
        mColorContainer.setVisibility(View.GONE);

        mOpenColorBtn.setVisibility(View.GONE);
    }

    public void showPalette() {
        mColorContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Only redraws; the width is not stored.
     */
    public void onWidthChanged(int w) {
        mPreview.invalidate();
    }

    public void onColorChanged(int color, Paint.Style style) {
        mPreview.mBorderColor = color;
        mPreview.invalidate();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with registration in onResume, so ColorEvents reach this fragment only while it
        // is resumed.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    /**
     * Delivered on the main thread, where the preview may be touched.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ColorEvent event) {
        onColorChanged(event.color, Paint.Style.STROKE);
    }

}
