/*
 * Shows a dialog where the user picks a frame range of a Scene on a RangeBar, with scaled previews
 * of the frames under the two pins. Pin moves are pushed into a BehaviorSubject, and while the
 * fragment is resumed a pipeline toggles the OK button against mConditions, samples the moves and
 * renders both previews off the main thread. Callers must call create or setup before showing it,
 * and setInitialRange supplies the range, which updateValues applies once the view exists. When a
 * tag is set, the last accepted range is saved to SharedPreferences and read back, overriding the
 * given one.
 */
package ru.prinoto.stickman.widgets.rangeops;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.appyvet.materialrangebar.RangeBar;
import com.lansatro.animation2.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import ru.prinoto.stickman.features.editor.widgets.presenters.DrawingConfig;
import ru.prinoto.stickman.features.editor.widgets.presenters.SVPresenter;
import ru.prinoto.stickman.features.editor.widgets.presenters.StickmanViewDrawer;
import ru.prinoto.stickman.units.Scene;

public class VisualRangeOpsFragment extends DialogFragment implements IRangeOps {

    /**
     * Previews are drawn at half the scene size; the same factor sizes mWorkingBm and is passed to
     * drawFrameOn, so the two must stay equal.
     */
    private static final float DEFAULT_SCALE = 0.5f;

    /**
     * The tag is stored before setup and selects the preference keys for the saved range; an empty
     * tag disables saving and loading.
     */
    public static VisualRangeOpsFragment create(Scene scene, String title, String tag) {
        VisualRangeOpsFragment vf = new VisualRangeOpsFragment();
        vf.mTag = tag;
        vf.setup(scene, title);
        return vf;
    }

    @BindView(R.id.range_bar2)
    public RangeBar mRangeBar;

    @BindView(R.id.range_ok)
    public ImageButton mOk;

    @BindView(R.id.range_display1)
    public ImageView mLeftPreview;

    @BindView(R.id.range_display2)
    public ImageView mRightPreview;

    public Conditions mConditions = new Conditions();

    private Scene mScene;
    private String mTitle;
    private StickmanViewDrawer mFrameDrawer;
    private SVPresenter mLeftPresenter;
    private SVPresenter mRightPresenter;

    private IRangeCallback mApplyCallback;
    private int mOkBtnRes = R.drawable.apply_round;
    private int mInitStart;
    private int mInitEnd;
    private int mFramesNumber;
    private Bitmap mWorkingBm;
    /**
     * Holds the latest 0-based pin indices and starts empty, so the preview fetchers fall back to
     * the first and last frame until the bar first reports.
     */
    private BehaviorSubject<Pair<Integer, Integer>> mBehSubject = BehaviorSubject.create();
    private CompositeDisposable mDisposables = new CompositeDisposable();

    public void setup(@Nonnull Scene scene, @Nonnull String title) {
        // Replaces any earlier Conditions, so checkers added through addCheckingCallback before
        // this call are lost; add them afterwards.
        mConditions = new Conditions((o1, o2) -> o1 == o2 ? false : true);
        mScene = scene;
        mTitle = title;
        // A scene of 800x600 gives a 400x300 scratch bitmap that is reused for both previews.
        mWorkingBm = Bitmap.createBitmap((int) (mScene.mSize.w * DEFAULT_SCALE), (int) (mScene.mSize.h * DEFAULT_SCALE),
                Bitmap.Config.RGB_565);
    }

    public void setup(Scene scene, String title, String tag) {
        setup(scene, title);
        mTag = tag;
    }

    private String mTag;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCanceledOnTouchOutside(false);
        return d;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.visual_range_picker2, null);
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // clear, unlike dispose, leaves the container usable, so the next onResume can add a fresh
        // subscription.
        mDisposables.clear();
    }

    @Override
    public void onResume() {
        super.onResume();

        VisualRangeOpsFragment vf = this;
        // sample passes on the newest range at most every 100 ms, so fast dragging renders only a
        // few preview pairs on the computation scheduler before the results return to the main
        // thread.
        Disposable d = mBehSubject
                .doOnNext(range -> {
                    // This runs on the emitting thread before the thread switch, so the OK button
                    // reacts to every move while only sampled values are rendered.
                    mOk.setVisibility( mConditions.satisfy(range.first, range.second) ? View.VISIBLE : View.INVISIBLE );
                })
                .observeOn(Schedulers.computation())
                .sample(100, TimeUnit.MILLISECONDS)
                .map(range -> vf.makeBitmaps(range))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bitmaps -> {
                    mLeftPreview.setImageBitmap(bitmaps.first);
                    mRightPreview.setImageBitmap(bitmaps.second);
                });

        mDisposables.add(d);
    }

    private Pair<Bitmap, Bitmap> makeBitmaps(Pair<Integer, Integer> range) {
        // The range argument is not read; each presenter's fetcher reads the subject's current
        // value instead. Because one scratch bitmap is shared, each drawing is copied before the
        // next erase overwrites it.
        mWorkingBm.eraseColor(Color.WHITE);
        mFrameDrawer.setPresenter(mLeftPresenter).drawFrameOn(mWorkingBm, DEFAULT_SCALE);
        Bitmap left = mWorkingBm.copy(Bitmap.Config.RGB_565, false);

        mWorkingBm.eraseColor(Color.WHITE);
        mFrameDrawer.setPresenter(mRightPresenter).drawFrameOn(mWorkingBm, DEFAULT_SCALE);
        Bitmap right = mWorkingBm.copy(Bitmap.Config.RGB_565, false);

        return new Pair<>(left, right);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        TextView caption = view.findViewById(R.id.range_caption);
        caption.setText(mTitle);

        mOk.setOnClickListener(v -> {
            // The callback receives 0-based pin indices. The dialog stays open when it returns
            // false.
            if (null == mApplyCallback || mApplyCallback.onRangeSelected(mRangeBar.getLeftIndex(), mRangeBar.getRightIndex())) {
                // Saved 1-based, to match the pin values that updateValues sets.
                writeLastRange(mRangeBar.getLeftIndex() + 1, mRangeBar.getRightIndex() + 1);
                dismissAllowingStateLoss();
            }
        });

        mRangeBar.setOnRangeBarChangeListener((rangeBar, leftPinIndex, rightPinIndex, leftPinValue, rightPinValue) -> {
            mBehSubject.onNext(new Pair<>(leftPinIndex, rightPinIndex));
        });

        // Before any pin move, the left preview shows frame 0 and the right one shows the last
        // frame.
        mLeftPresenter = SVPresenter.fromFrameFetcher(() -> mScene.getFrameByIndex(mBehSubject.getValue() == null ? 0 : mBehSubject.getValue().first));
        mRightPresenter = SVPresenter.fromFrameFetcher(() -> mScene.getFrameByIndex(mBehSubject.getValue() == null ? mScene.getFramesNumber() - 1 : mBehSubject.getValue().second));

        // Both presenters get the same preview settings.
        DrawingConfig conf = mLeftPresenter.getDrawingConfig();
        conf.mIsPreview = true;
        conf.mApplyCamera = true;
        conf.mDrawBound = false;
        conf.mClipMovieArea = true;
        DrawingConfig conf2 = mRightPresenter.getDrawingConfig();
        conf2.mIsPreview = true;
        conf2.mApplyCamera = true;
        conf2.mDrawBound = false;
        conf2.mClipMovieArea = true;
        // The drawer starts with the left presenter and is switched between the two presenters on
        // each makeBitmaps call.
        mFrameDrawer = new StickmanViewDrawer(mLeftPresenter);

        updateValues();
    }

    @Override
    public void setApplyCallback(IRangeCallback callback) {
        mApplyCallback = callback;
    }

    @Override
    public void setInitialRange(int start, int end, int framesNumber) {
        // Converts to 1-based pin values: start 0 and end 9 with 10 frames give pins 1 and 10.
        mInitStart = start + 1;
        mInitEnd = end + 1;
        mFramesNumber = framesNumber;

        updateValues();
    }

    private SharedPreferences prefs() {
        return requireActivity().getSharedPreferences("visualRange", Context.MODE_PRIVATE);
    }

    private void updateValues() {
        // Does nothing before the view exists; onViewCreated calls it again, which applies the
        // values stored by setInitialRange.
        if (getView() == null) return;

        // A range needs at least two frames, so with fewer the dialog closes.
        if (mFramesNumber < 2) {
            dismissAllowingStateLoss();
            return;
        }

        mRangeBar.setTickInterval(1);
        mRangeBar.setTickStart(1);
        mRangeBar.setTickEnd(mFramesNumber);

        // When a tag is set, saved values override the ones passed to setInitialRange.
        readLastRange();
        // With 10 frames, a saved start of 10 resets to 1 and an end of 12 is clamped to 10.
        mInitStart = mInitStart >= mFramesNumber ? 1 : mInitStart;
        mInitEnd = Math.min(mInitEnd, mFramesNumber);

        mRangeBar.setRangePinsByValue(mInitStart, mInitEnd);

        mOk.setImageResource(mOkBtnRes);
    }

    private void readLastRange() {
        // Keys are the tag plus _start or _end, stored in the private visualRange preferences.
        if (TextUtils.isEmpty(mTag)) return;
        String startKey = mTag + "_start";
        String endKey = mTag + "_end";

        mInitStart = prefs().getInt(startKey, mInitStart);
        mInitEnd = prefs().getInt(endKey, mInitEnd);
    }

    private void writeLastRange(int start, int end) {
        if (TextUtils.isEmpty(mTag)) return;
        String startKey = mTag + "_start";
        String endKey = mTag + "_end";

        prefs().edit().putInt(startKey, start).apply();
        prefs().edit().putInt(endKey, end).apply();
    }

    @Override
    public void addCheckingCallback(IRangeChecker callback) {
        // Checkers go into the current mConditions, which setup replaces.
        mConditions.add(callback::check);
    }
}
