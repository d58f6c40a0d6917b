/*
 * Screen for choosing, recording and previewing a soundtrack for the current animation, then
 * applying it. onCreate builds a SoundMakerPresenter over the default stage and asks it to render
 * preview frames. The presenter reports back through the ISoundMaker methods (generation progress,
 * audio ready, playback events), which switch the buttons, the seek bar and the animated
 * dashboard. Button clicks go to the presenter, and then updateWidgets recomputes which controls
 * are visible. The three event classes are received from the default EventBus only while
 * registered, between onStart and onStop.
 */
package ru.prinoto.stickman.features.audio;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.UIUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.prinoto.stickman.CartoonStage;
import ru.prinoto.stickman.editor2.BaseActivity;
import ru.prinoto.stickman.features.editor.widgets.StickmanView;
import ru.prinoto.stickman.units.Scene;

public class SoundMakerActivity extends BaseActivity implements View.OnClickListener, ISoundMaker {
    private static final String TAG = "SoundMakerActivity";

    private SoundMakerPresenter mPresenter;

    @BindView(R.id.audio_apply)
    public ImageButton mApply;
    static final int PICK_MUSIC_REQUEST = 99;

    @BindView(R.id.audio_select_btn)
    public ImageButton mSelect;

    @BindView(R.id.recaudio)
    public ImageButton mRecordButton;

    @BindView(R.id.stopaudio)
    public ImageButton mStopButton;

    @BindView(R.id.playaudio)
    public ImageButton mPlayButton;

    @BindView(R.id.rec_lay)
    public FrameLayout mDashboard;

    @BindView(R.id.audioseek)
    public SeekBar mSeeker;

    @BindView(R.id.sound_prepare_lab)
    public TextView mPrepareLab;

    @BindView(R.id.scene_preview)
    public StickmanView mPreviewWidget;

    /**
     * The movie currently held by the presenter
     */
    Scene getMovie() {
        // May be null until the presenter has a movie; updateWidgets treats null as "nothing to
        // show" and hides every control.
        return mPresenter.getMovieSync();
    }

    @android.annotation.SuppressLint("NewApi")
    private void initUI() {
        mPlayButton.setOnClickListener(this);
        mRecordButton.setOnClickListener(this);
        mStopButton.setOnClickListener(this);
        mApply.setOnClickListener(this);
        mSelect.setOnClickListener(this);

        // A 1x1 bitmap whose single pixel is 0 (fully transparent) replaces the thumb, so the seek
        // bar only shows how far playback has run.
        Bitmap bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        bmp.setPixel(0, 0, 0);
        mSeeker.setThumb(new BitmapDrawable(getResources(), bmp));

        // The dashboard starts GONE and is revealed with an animation by onAudioReady once audio
        // is prepared.
        setDashboardVisible(false);
        updateWidgets();

        mPrepareLab.setText(R.string.preparing);
    }

    /**
     * Registers only while the observer is alive; the listener removes itself on its first
     * callback.
     */
    private void scheduleUpdateControls(OnLayoutListener l) {
        View contentView = findViewById(android.R.id.content);
        ViewTreeObserver obs = contentView.getViewTreeObserver();
        if (obs.isAlive()) {
            obs.addOnGlobalLayoutListener(l);
        }
    }

    private void setAudioButtonsVisibility(boolean hasRecButton, boolean isPlayVisible, boolean isStopVisible) {
        mPlayButton.setVisibility(isPlayVisible ? View.VISIBLE : View.INVISIBLE);
        mStopButton.setVisibility(isStopVisible ? View.VISIBLE : View.INVISIBLE);
        mRecordButton.setVisibility(hasRecButton ? View.VISIBLE : View.INVISIBLE);
    }

    private void setDashboardVisible(boolean visible) {
        if (visible) {
            // Animates only when the dashboard is not already visible, so repeated onAudioReady
            // calls do not restart the transition.
            final boolean shouldShow = mDashboard.getVisibility() != View.VISIBLE;
            if (shouldShow) {
                final ConstraintLayout root = (ConstraintLayout) findViewById(R.id.audio_root);
                final ConstraintSet set = new ConstraintSet();
                // set holds the current constraints of the root, and set2 is the same layout with
                // rec_lay visible; applying set2 inside beginDelayedTransition animates the
                // difference.
                set.clone(root);

                final ConstraintSet set2 = new ConstraintSet();
                set2.clone(set);
                set2.setVisibility(R.id.rec_lay, View.VISIBLE);

                final AutoTransition autoTransition = new AutoTransition();
                autoTransition.setInterpolator(new DecelerateInterpolator(2f));
                autoTransition.setDuration(300);//animation duration
                autoTransition.setOrdering(TransitionSet.ORDERING_TOGETHER);

                // The Handler is bound to the calling thread's looper, and the transition runs 10
                // ms later on that thread.
                final Handler handler = new Handler();
                handler.postDelayed(() -> {
                    TransitionManager.beginDelayedTransition(root, autoTransition);
                    set2.applyTo(root);
                }, 10);
            }
        } else {
            // Hiding is immediate and unanimated, so a later show animates from GONE again.
            mDashboard.setVisibility(View.GONE);
        }
    }

    private void setMainButtonsVisibility(boolean hasApplyButton, boolean hasSelect) {
        mApply.setVisibility(hasApplyButton ? View.VISIBLE : View.INVISIBLE);
        mSelect.setVisibility(hasSelect ? View.VISIBLE : View.INVISIBLE);
    }

    private void setPrepareScreen(boolean visible) {
        mPrepareLab.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The maximum is the frame count, for example 120 frames gives max 120; showPlaybackProgress
     * advances one step per call.
     */
    private void setSeekerVisible(boolean visible, int length) {
        if (visible) {
            mSeeker.setVisibility(View.VISIBLE);
            mSeeker.setMax(length);
            mSeeker.setProgress(0);
        } else {
            mSeeker.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void chooseAudio() {
        // The "method" tag check keeps a second dialog from opening when chooseAudio is called
        // while one is already shown.
        if (getSupportFragmentManager().findFragmentByTag("method") == null) {
            new SoundMethodDialog().show(getSupportFragmentManager(), "method");
        }
    }

    @Override
    public void onAudioReady() {
        Log.d(TAG, "onAudioReady: ");
        setDashboardVisible(true);

        Scene s = mPresenter.getMovieSync();
        if (s != null) {
            setSeekerVisible(true, s.getFramesNumber());
        }

        setPrepareScreen(false);

        updateWidgets();
    }

    @Override
    public void onClick(View v) {
        // Every click is forwarded to the presenter, and updateWidgets then runs even for an
        // unmatched id.
        switch (v.getId()) {
            case R.id.recaudio:
                mPresenter.onStartRecordingRequested();
                break;

            case R.id.stopaudio:
                mPresenter.onStopRequested();
                break;
            case R.id.playaudio:
                mPresenter.onPlayRequested();
                break;
            case R.id.audio_apply:
                mPresenter.onApplyRequested();
                break;
            case R.id.audio_select_btn:
                mPresenter.onChooseAudio();
                break;
        }
        updateWidgets();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio);

        ButterKnife.bind(this);

        // Order matters: views must be bound before setupPresenter, and initUI calls
        // updateWidgets, which needs mPresenter to exist.
        CartoonStage cartoonStage = CartoonStage.defaultStage();

        mPresenter = new SoundMakerPresenter(cartoonStage);
        mPreviewWidget.setupPresenter(mPresenter.stickmanPresenter());

        // The listener is registered before generation starts, so the viewport is measured after
        // the first layout.
        scheduleUpdateControls(new OnLayoutListener());
        mPresenter.onGenerateRequested();
        initUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PrepareMusicEvent event) {
        // Hands the chosen music path to the presenter, which switches to music mode and calls
        // onAudioReady.
        mPresenter.onMusicRequested(event.path);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NoAudioEvent event) {
        mPresenter.oNoAudioRequested();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PrepareVoiceEvent event) {
        // initBuffer is passed straight through to the voice setup in the presenter.
        mPresenter.onPrepareVoiceRequested(event.initBuffer);
    }


    @Override
    public void onSoundApplied() {
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onstart");
        // Registration and attachment are paired with the unregister and detach in onStop.
        EventBus.getDefault().register(this);
        mPresenter.onAttachView(this, mPreviewWidget);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onstop");
        EventBus.getDefault().unregister(this);
        mPresenter.onDetachView();

        // Runs after detach, so mView is already null: audio stops and the movie rewinds without
        // any UI callbacks.
        mPresenter.onStopRequested();
    }

    @Override
    public void redraw() {
        mPreviewWidget.redraw();
    }

    @Override
    public void showError(Throwable e) {
        // Shows the same generic toast whatever the throwable is.
        UIUtils.niceToast(R.string.error_unknown, UIUtils.TOAST_KIND.ERROR);
    }

    @Override
    public void showGeneratedFinished() {
        // Recomputes the viewport now that frames exist; it also resets and shows the seek bar and
        // hides the preparing label.
        mPreviewWidget.updateViewportProps();

        mSeeker.setProgress(0);
        mSeeker.setVisibility(View.VISIBLE);
        mPrepareLab.setVisibility(View.GONE);
    }

    @Override
    public void showGeneratingProgress(int progress) {
        // For example, progress 50 gives the preparing string followed by " 50%".
        mPrepareLab.setText(getString(R.string.preparing) + " " + progress + "%");
    }

    @Override
    public void showGeneratingStarted() {

    }

    @Override
    public void showPlaybackProgress(float progress) {
        // Ignores the progress argument and advances the thumb one step per call, stopping at the
        // maximum set from the frame count.
        int thumbPos = mSeeker.getProgress();
        if (thumbPos < mSeeker.getMax()) {
            mSeeker.setProgress(thumbPos + 1);
        }
        mPreviewWidget.invalidate();
    }

    @Override
    public void showPlaybackStopped(boolean atEnd) {
        onAudioReady();
    }

    @Override
    public void showPlayingStarted() {
        // The dashboard stays hidden during playback until showPlaybackStopped brings it back
        // through onAudioReady.
        setDashboardVisible(false);
    }

    @Override
    public void updateWidgets() {
        if (getMovie() != null) {
            // While anything is playing or recording, only Stop is shown. Otherwise Play shows
            // when voice or music is present, Rec shows when the movie audio is voice, and Apply
            // and Select always show.
            boolean isSomePlayback = AudioManager.getInstance().isPlayingOrRecording();
            boolean hasAudio = mPresenter.willPlayAudio();

            boolean showPlay = !isSomePlayback && hasAudio;

            boolean hasRecButton = false;
            if (!isSomePlayback) {
                hasRecButton = mPresenter.movieAudio().isVoice();
            }
            boolean showStop = isSomePlayback;

            boolean hasApply = !isSomePlayback;

            boolean hasSelect = !isSomePlayback;

            setAudioButtonsVisibility(hasRecButton, showPlay, showStop);
            setMainButtonsVisibility(hasApply, hasSelect);
        } else {
            setAudioButtonsVisibility(false, false, false);
            setMainButtonsVisibility(false, false);
        }

        mPreviewWidget.invalidate();
    }


    /**
     * Event with no payload that switches the movie to silence.
     */
    static class NoAudioEvent {

    }

    /**
     * Event carrying the initBuffer flag for voice setup.
     */
    static class PrepareVoiceEvent {
        boolean initBuffer;

        PrepareVoiceEvent(boolean initBuffer) {
            this.initBuffer = initBuffer;
        }
    }

    /**
     * Event carrying the path of the chosen music.
     */
    static class PrepareMusicEvent {
        String path;

        PrepareMusicEvent(String path) {
            this.path = path;
        }
    }

    private class OnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        @Override
        public void onGlobalLayout() {
            View contentView = findViewById(android.R.id.content);
            ViewTreeObserver obs = contentView.getViewTreeObserver();

            // Removing itself first means the viewport is updated once, after the first global
            // layout only.
            obs.removeOnGlobalLayoutListener(this);

            mPreviewWidget.updateViewportProps();
        }
    }
}
