/*
 * A horizontal strip with one numbered, coloured circle button for each chunk of a scene, followed
 * by a plus button that splits the chunk at the current frame. readFrom observes the scene's chunk
 * LiveData and rebuilds every button on each emission, and it also feeds a visibility LiveData
 * that it returns to the caller. A tap on a chunk posts an OnChunkSelectedEvent with that chunk's
 * frame index bounds. A long press sends the same event with enforceRange set. The views are
 * looked up in onFinishInflate, so the widget must be inflated from XML before readFrom or
 * showEpisodes is called.
 */
package ru.prinoto.stickman.features.editor.widgets.chunks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.commons.utils.analytics2.Analytics2;

import java.util.Arrays;

import javax.annotation.Nonnull;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.features.editor.MainEditor;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneUndoManager;
import ru.prinoto.stickman.units.chunks.Chunk;
import ru.prinoto.stickman.units.chunks.ChunksStructure;

public class ChunksWidget extends FrameLayout {
    private View mToggle;
    public LinearLayout mChunksContainer;

    /**
     * Set synchronously only on the first readFrom call; after that, every chunk emission updates
     * it with postValue.
     */
    private MutableLiveData<Boolean> mVisibilityLiveData = new MutableLiveData<>();

    /**
     * Created during field initialisation, so it can read the outer view's resources as soon as
     * the constructor runs.
     */
    private ChunkDrawer mDrawer = new ChunkDrawer();

    private boolean mEnforceChunks;

    public ChunksWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        mEnforceChunks = false;

        // Adds the layout's children to this widget; mChunksContainer and mToggle stay null until
        // onFinishInflate runs.
        inflate(getContext(), R.layout.chunks, this);

        // Gives a visible background in the layout editor preview, where no scene is bound.
        if (isInEditMode()) {
            this.setBackgroundColor(Color.GREEN);
        }
    }

    /**
     * Checks only the inner container, which showEpisodes toggles between VISIBLE and INVISIBLE,
     * not the widget itself.
     */
    public boolean areEpisodesShown() {
        return mChunksContainer.getVisibility() == VISIBLE;
    }

    public void clear() {
        mChunksContainer.removeAllViews();
    }

    /**
     * Uses GONE, so the whole widget gives up its layout space, unlike showEpisodes, which keeps
     * it.
     */
    public void flipVisibility(boolean shouldBeVisible) {
        setVisibility(shouldBeVisible ? View.VISIBLE : View.GONE);
    }

    public boolean isVisible() {
        return this.getVisibility() == VISIBLE;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mChunksContainer = findViewById(R.id.chunks_container);
        mToggle = findViewById(R.id.chunks_toggle);
        // The host context must be a MainEditor, or the cast in this listener throws
        // ClassCastException.
        mToggle.setOnClickListener(v -> {
            showEpisodes(!areEpisodesShown());
            ((MainEditor)getContext()).triggerHint(1012);
        });

    }

    public void onFrameSelected(@Nonnull Scene scene) {
        // The plus button is found by the tag that readFrom sets; before the first chunk emission
        // there is none, and the call does nothing.
        View view = findViewWithTag("split");
        if (view != null) {
            view.setVisibility(shouldShowSplitter(scene) ? VISIBLE : INVISIBLE);
        }
    }

    private void onChunkSelected(ChunksStructure mChunks, int chunkId, boolean enforce) {
        Chunk chunk = mChunks.getChunkById(chunkId);
        // indexBounds gives the chunk's first and last frame index, in that order, which become
        // the event's range.
        final int[] range = chunk.indexBounds();
        MainEditor.OnChunkSelectedEvent event = new MainEditor.OnChunkSelectedEvent();
        event.enforceRange = enforce;
        event.startIndex = range[0];
        event.endIndex = range[1];
        EventBus.getDefault().post(event);
    }

    /**
     * Splits the chunk at the current frame and selects the newly created chunk.
     */
    private void onPlusClicked(@Nonnull Scene scene, @Nonnull ChunksStructure mChunks) {
        // Commits an undo snapshot of every frame before the split, so the split can be undone;
        // the commit happens even when no split results.
        scene.getUndoManager().commit(SceneUndoManager.WHAT.ALL_FRAMES);
        // Returns null when no split takes place; otherwise element 1 is the id of the newly
        // created chunk.
        int[] split = mChunks.splitAtCurrentIndex();

        if (split != null) {
            onChunkSelected(mChunks, split[1], false);
        }

        if (split != null) {
            Analytics2.event("new_episode_split");
            UIUtils.niceToast(getContext().getString(R.string.epidodes_split_msg), UIUtils.TOAST_KIND.INFO);
        }
    }

    private boolean shouldBeVisible(@Nonnull Scene scene, @Nonnull ChunksStructure mChunks) {
        // The strip is needed once there are two or more chunks, or when a single chunk's scene
        // has more frames than ChunksStructure.DEFAULT_CHUNK_SIZE.
        return mChunks.size() >= 2 || scene.getFramesNumber() > ChunksStructure.DEFAULT_CHUNK_SIZE;
    }

    private boolean shouldShowSplitter(@Nonnull Scene scene) {
        // Always returns true, so the plus button is always added and onFrameSelected always makes
        // it visible.
        return true;
    }

    public LiveData<Boolean> readFrom(@Nonnull Scene scene) {
        ChunksStructure mChunks = scene.mChunks;
        // Only the first call seeds the value synchronously, so the caller gets a value at once;
        // later calls keep whatever value is already there.
        if (mVisibilityLiveData.getValue() == null) {
            mVisibilityLiveData.setValue(shouldBeVisible(scene, mChunks));
        }

        // The observer is tied to the host context's lifecycle; each readFrom call registers one
        // more observer on the chunk LiveData.
        mChunks.liveData().observe((LifecycleOwner)getContext(), chunks -> {
            mVisibilityLiveData.postValue(shouldBeVisible(scene, mChunks));

            // Buttons are rebuilt from scratch on every emission, so the order and ids always
            // match the current chunk list.
            clear();
            for (Chunk chunk : chunks) {
                ImageButton bc = new ImageButton(getContext());
                bc.setBackgroundColor(Color.TRANSPARENT);
                bc.setImageBitmap(mDrawer.makeThumb(chunk.getChunkId()));
                mChunksContainer.addView(bc, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
                // A short tap selects the chunk without enforcing its range; a long press selects
                // it with enforcement and consumes the event.
                bc.setOnClickListener(v -> onChunkSelected(mChunks, chunk.getChunkId(), false));
                bc.setOnLongClickListener(v -> {
                    onChunkSelected(mChunks, chunk.getChunkId(), true);
                    ((MainEditor)getContext()).triggerHint(1013);
                    return true;
                });
            }

            if (shouldShowSplitter(scene)) {
                ImageButton bc = new ImageButton(getContext());
                // The tag is what onFrameSelected searches for to show or hide this button.
                bc.setTag("split");
                bc.setBackgroundColor(Color.TRANSPARENT);
                bc.setImageResource(R.drawable.chunks_plus);
                mChunksContainer.addView(bc, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
                bc.setOnClickListener(v -> onPlusClicked(scene, mChunks));
            }
        });

        // The same LiveData instance is returned on every call.
        return mVisibilityLiveData;
    }

    public void showEpisodes(boolean show) {
        // INVISIBLE keeps the container's space, and the toggle's activated state mirrors whether
        // the episodes are shown.
        mChunksContainer.setVisibility(show ? VISIBLE : INVISIBLE);
        mToggle.setActivated(show);
    }

    /**
     * Draws chunk thumbnails, reusing one Paint for every bitmap, so makeThumb sets the colour
     * before each shape it draws.
     */
    private class ChunkDrawer {
        private Paint mPaint = new Paint();
        private final ImmutableList<Integer> mColors;


        public ChunkDrawer() {
            mPaint.setAntiAlias(true);
            mPaint.setTextSize(ScrProps.scale(12));
            mPaint.setFakeBoldText(true);
            // Parses each string in the chunks colour array with Color.parseColor, which throws
            // IllegalArgumentException on a malformed entry.
            mColors = FluentIterable.from(Arrays.asList(getResources().getStringArray(R.array.chunks))).transform(Color::parseColor).toList();
        }

        Bitmap makeThumb(int chunkId) {
            // Colours repeat by id: with 5 colours, chunk 7 uses index 7 % 5 = 2. The array must
            // not be empty, or the modulo divides by zero.
            int c = mColors.get(chunkId % mColors.size());
            int imageSize = ScrProps.scale(25);
            Bitmap bi = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);

            final Canvas cv = new Canvas(bi);
            mPaint.setColor(c);
            // The radius is half the side, so the circle fills the square bitmap.
            cv.drawCircle(imageSize / 2f, imageSize / 2f, imageSize / 2f, mPaint);
            mPaint.setColor(Color.WHITE);
            // Labels are 1-based, so chunk 0 shows "1".
            String text = String.valueOf(chunkId + 1);
            final float textWidth = mPaint.measureText(text);
            // The width of "0" is used as an approximate text height for vertical centring.
            final float textHeight = mPaint.measureText("0");
            // Centres the label: x is the centre minus half the text width, and the baseline is
            // the centre plus half the approximate height.
            cv.drawText(text, imageSize / 2f - textWidth / 2f, imageSize / 2f + textHeight / 2f, mPaint);

            return bi;
        }
    }
}
