/*
 * Shows a vertical list of saved bone picture thumbnails and lets the user attach one to the
 * selected skeleton point, edit it or copy it. Unless bitmaps-only mode is set, the first row is a
 * header holding an add button that opens the FingerPaint activity for a new or cropped picture.
 * Row taps go through attach and edit to the OnBoneListener built in init. init must run after
 * onCreate, since it calls mAdapter.update and onCreate creates the adapter. Background work runs
 * on RxJava's io scheduler and returns to the main thread, and every subscription is held in
 * mCompDisposable, which is cleared in onDestroy.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.lansatro.commons.utils.GeneralMatrixUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.StaticContextHolder;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.fingerpaint.R;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.editor2.data.BonePictureRepositoryImpl;
import ru.prinoto.stickman.editor2.data.OnionRepositoryImpl;
import ru.prinoto.stickman.editor2.fingerpaint.FingerPaint;
import ru.prinoto.stickman.editor2.images.TimestampSignature;
import ru.prinoto.stickman.editor2.skeleton.model.EditEdge;
import ru.prinoto.stickman.editor2.skeleton.model.EditPoint;
import ru.prinoto.stickman.editor2.skeleton.model.UnitDrawingScene;

/**
 * The list reads ids from mBonesRepo and renders onion ghosts through mEditView, so init must have
 * supplied the EditView before an edit with an existing edge reaches doSaveOnion.
 */
public class BonesGalleryFragment extends Fragment {

    private static final String TAG = "BonesGalleryFragment";

    private RecyclerView mList;
    private BonesAdapter mAdapter;

    private OnBoneListener mOnBoneListener;
    private Button mAddBone;
    private EditView mEditView;

    private IBonePictureRepository mBonesRepo;
    private IOnionRepository mOnionRepo;

    private CompositeDisposable mCompDisposable = new CompositeDisposable();

    /**
     * When true the header row is left out and adapter positions map directly onto the picture
     * list.
     */
    private boolean mEditBitmapsOnly = false;
    /**
     * Set to true when a picture is attached to a point or an edit starts.
     */
    boolean mTweaked = false;

    static final int ACTION_ATTACH = 0, ACTION_EDIT = 1, ACTION_COPY = 2;
    /**
     * Passed to the activity's startActivityForResult rather than the fragment's, so the result is
     * delivered to the activity.
     */
    static final int REQUEST_BONE = 83;

    /**
     * Repositories are built from a static context because no activity is attached while the
     * constructor runs.
     */
    public BonesGalleryFragment() {
        mBonesRepo = new BonePictureRepositoryImpl(StaticContextHolder.mCtx);
        mOnionRepo = new OnionRepositoryImpl(StaticContextHolder.mCtx);
    }

    public void init(EditView editView) {
        mEditView = editView;

        mOnBoneListener = new OnBoneListener() {

            @Override
            public void onBoneSelected(final long bonePictureId) {
                // Null means no point is selected, so the user is told to pick one and the vacant
                // points blink instead of a bone being added.
                EditPoint baseEditPoint = mEditView.getSelectedPoint();
                if (baseEditPoint == null) {
                    Toast.makeText(getActivity(), getString(R.string.select_point), Toast.LENGTH_LONG).show();
                    // blink the vacant points twice
                    final Runnable showHints = () -> mEditView.toggleVacantPoints(true);
                    final Runnable hideHints = () -> mEditView.toggleVacantPoints(false);
                    Handler h = new Handler();
                    // Schedules show at 0 ms, hide at 200, show at 400 and hide at 600, giving two
                    // blinks that end with the hints hidden.
                    int dt = 200;
                    int t = 0;
                    h.postDelayed(showHints, t);
                    t += dt;
                    h.postDelayed(hideHints, t);
                    t += dt;
                    h.postDelayed(showHints, t);
                    t += dt;
                    h.postDelayed(hideHints, t);
                } else {
                    mTweaked = true;
                    // Grows a new point joined to the selected one, then gives the edge returned
                    // by getUpperEdgeOf the default length of 200 and this picture id before
                    // redrawing.
                    EditPoint newPoint = mEditView.unit().addPointWithEdge(baseEditPoint);
                    EditEdge newEdge = mEditView.unit().getUpperEdgeOf(newPoint);
                    newEdge.setLength(Constants.DEFAULT_LENGTH);
                    newEdge.setBonePictureId(bonePictureId);
                    mEditView.redraw();
                }
            }

            @Override
            public void onBonedEdit(long bonePictureId) {
                mTweaked = true;
                // Autosave is requested before the paint activity takes over.
                requestAutosave();
                Intent i = new Intent(getActivity(), FingerPaint.class);
                i.setAction("edit_picture");
                i.putExtra("edge_id", bonePictureId);

                // When some edge already uses this picture, an onion ghost of the unit is rendered
                // first so the editor gets edge_length and onion_id. If rendering fails the editor
                // still opens, just without those extras, and with no such edge it opens at once.
                Optional<EditEdge> editedEdge = findEdgeUsing(bonePictureId);
                if (editedEdge.isPresent()) {
                    final EditEdge edge = editedEdge.get();
                    Disposable d = doSaveOnion(edge)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(id -> {
                                i.putExtra("edge_length", edge.getLength());
                                i.putExtra("onion_id", id);
                                requireActivity().startActivityForResult(i, REQUEST_BONE);
                            }, err -> {
                                defaultErrorHandler(err);
                                requireActivity().startActivityForResult(i, REQUEST_BONE);
                            });
                    mCompDisposable.add(d);
                } else {
                    requireActivity().startActivityForResult(i, REQUEST_BONE);
                }
            }

        };

        mAdapter.update();
    }

    protected void attach(long bonePictureId) {
        // The null check ignores taps that come before init has built the listener.
        if (mOnBoneListener != null) mOnBoneListener.onBoneSelected(bonePictureId);
    }

    protected void copy(long bonePictureId) {
        // Copying runs on the io thread, and the list is refreshed on the main thread once the
        // copy finishes.
        Disposable d = UnitDrawingScene.getInstance().copy(bonePictureId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(l -> update(), this::defaultErrorHandler);
        mCompDisposable.add(d);
    }

    protected void edit(long bonePictureId) {
        if (mOnBoneListener != null) mOnBoneListener.onBonedEdit(bonePictureId);
    }

    void highlight(long bonePictureId) {
        // The index the adapter returns is not used here.
        mAdapter.highlight(bonePictureId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here rather than in onCreateView, so init and update can use it before the view
        // exists.
        mAdapter = new BonesAdapter();
    }

    @Override
    public void onDestroy() {
        // Disposing pending work stops callbacks from calling requireActivity or notifying the
        // adapter after the fragment is destroyed.
        mCompDisposable.clear();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,

            Bundle savedInstanceState) {
        // The layout is built in code: a frame holding a RecyclerView that fills it.
        FrameLayout frame = new FrameLayout(requireActivity());
        frame.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        mList = new RecyclerView(requireActivity());
        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mList.setLayoutManager(llm);
        mList.setAdapter(mAdapter);
        frame.addView(mList, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        return frame;
    }

    @Override
    public void onViewCreated(@Nonnull View view, Bundle savedInstanceState) {
        // header button
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The button layout is inflated with no parent, and its root view later becomes the header
        // row in onCreateViewHolder, so this must run before the first header is created. A short
        // tap opens a new blank picture and a long press opens the crop flow with no source image.
        View buttonView = inflater.inflate(R.layout.new_bone_btn, null);
        mAddBone = buttonView.findViewById(R.id.single_btn);
        mAddBone.setOnClickListener(v -> requestNewBone());
        mAddBone.setOnLongClickListener(v -> {
            requestCropBone(null);
            return true;
        });

        mList.setAdapter(mAdapter);
    }

    private void requestNewBone() {
        // An autosave is posted before the FingerPaint activity is opened.
        requestAutosave();
        Intent i = new Intent(getActivity(), FingerPaint.class);
        i.setAction("new_picture");
        requireActivity().startActivityForResult(i, REQUEST_BONE);
    }

    void requestCropBone(@Nullable Uri imageUri) {
        requestAutosave();
        Intent i = new Intent(getActivity(), FingerPaint.class);
        i.setAction("new_picture_crop");
        // The crop flow reads its settings from the pic_archive bundle: the default edge length
        // and, only if given, the source image URI as a string.
        Bundle arch = new Bundle();
        arch.putFloat("edge_length", Constants.DEFAULT_LENGTH);
        if (imageUri != null) {
            arch.putString("picture_uri", imageUri.toString());
        }
        i.putExtra("pic_archive", arch);
        requireActivity().startActivityForResult(i, REQUEST_BONE);
    }

    void setBitmapsOnlyMode() {
        // getItemCount, getItem and getItemViewType read this flag on every call, so the header
        // disappears the next time the list is laid out.
        mEditBitmapsOnly = true;
    }

    public void update() {
        mAdapter.update();
    }

    public interface OnBoneListener {

        public void onBoneSelected(long bonePictureId);

        public void onBonedEdit(long bonePictureId);

    }

    private void defaultErrorHandler(Throwable trowable) {
        UIUtils.niceToast(R.string.error, UIUtils.TOAST_KIND.ERROR);
        Log.e(TAG, "oops", trowable);
    }

    private Single<Long> doSaveOnion(@Nonnull EditEdge edge) {
        // The ghost canvas is half the screen in each direction. For example, a 1080x1920 screen
        // gives a 540x960 bitmap whose centre is (270, 480).
        final int bitmapWidth = ScrProps.screenWidth / 2;
        final int bitmapHeight = ScrProps.screenHeight / 2;
        return Single.fromCallable(() -> {
            Bitmap ghostBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(ghostBitmap);

            // setTranslate replaces the whole contents of the shared auxiliary matrix, so nothing
            // left in it earlier carries over. Moving the edge start to the origin, rotating by
            // the negative edge angle and then moving it to the bitmap centre places the edge
            // start at the centre, turned so the edge angle becomes zero.
            Matrix correctGhostPos = GeneralMatrixUtils.auxMatrix();
            correctGhostPos.setTranslate(-edge.mStart.x, -edge.mStart.y);
            correctGhostPos.postRotate(-edge.getAngle());
            correctGhostPos.postTranslate(bitmapWidth / 2F, bitmapHeight / 2F);

            canvas.setMatrix(correctGhostPos);
            mEditView.drawUnit(canvas, edge.getBonePictureId());

            // The pivot recorded with the onion is the bitmap centre, which is where the edge
            // start was drawn, and saveOnion gives back the id that is put into the intent.
            Onion onion = new Onion(ghostBitmap, bitmapWidth / 2F, bitmapHeight / 2F);
            return mOnionRepo.saveOnion(onion);
        });
    }

    private Optional<EditEdge> findEdgeUsing(long bonePictureId) {
        // Uses Guava's firstMatch, which returns the first edge in mEdges order carrying this
        // picture id, or absent if none does.
        return FluentIterable.from(UnitDrawingScene.getInstance().unit().mEdges)
                .firstMatch(input -> input.getBonePictureId() == bonePictureId);
    }

    private void requestAutosave() {
        // Posted on the default EventBus so any registered subscriber can save the scene before
        // another activity opens.
        EventBus.getDefault().post(new AutosaveRequestedEvent());
    }

    /**
     * Holds picture ids and maps adapter positions onto them. For example, with 3 pictures in
     * normal mode the count is 4, position 0 is the header and position 2 shows mBones.get(1).
     */
    private class BonesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private LinkedList<Long> mBones = new LinkedList<>();

        /**
         * Starts at -1. A row shows its highlight only when its picture id equals this value.
         */
        public long mBonIdToHighlight = -1;

        static private final int TYPE_HEADER = 0;
        static private final int TYPE_ITEM = 1;

        /**
         * Written on the io thread in update and read on the main thread during binding, hence
         * atomic. It feeds the Glide signature so thumbnails reload when the repository timestamp
         * changes.
         */
        private AtomicLong mLastFrameModified = new AtomicLong(0);

        private long getItem(int position) {
            if (mEditBitmapsOnly) {
                return mBones.get(position);
            } else {
                return mBones.get(position - 1);
            }
        }

        private boolean isPositionHeader(int position) {
            return !mEditBitmapsOnly && position == 0;
        }

        @Override
        public int getItemCount() {
            return mBones.size() + (mEditBitmapsOnly ? 0 : 1);
        }

        @Override
        public int getItemViewType(int position) {
            if (isPositionHeader(position)) {
                return TYPE_HEADER;
            }
            return TYPE_ITEM;
        }

        class HeaderHolder extends RecyclerView.ViewHolder {
            public HeaderHolder(View v) {
                super(v);
            }
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            BonesElement mBoneElement;

            ViewHolder(View itemView) {
                super(itemView);
            }
        }

        public int highlight(long bonePictureId) {
            // Every row is rebound so the previous highlight is cleared as well.
            mAdapter.mBonIdToHighlight = bonePictureId;
            mAdapter.notifyDataSetChanged();
            // Returns the index within mBones, which in normal mode is one less than the adapter
            // position, or -1 if the id is not listed.
            return mBones.indexOf(bonePictureId);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Header rows carry nothing to bind.
            if (holder instanceof ViewHolder) {
                ((ViewHolder) holder).mBoneElement.setBone(getItem(position), mLastFrameModified.get());
            }
        }

        @Nonnull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder ret = null;
            if (viewType == TYPE_ITEM) {
                final BonesElement ll = new BonesElement(BonesGalleryFragment.this);
                ViewHolder h = new ViewHolder(ll);
                h.mBoneElement = ll;
                ret = h;
            } else if (viewType == TYPE_HEADER) {
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ScrProps.scale(80));
                // The header row reuses the layout inflated in onViewCreated, reached through the
                // button's root view, and is given full width and a height of 80 scaled by
                // ScrProps.scale.
                View root = mAddBone.getRootView();
                root.setLayoutParams(lp);
                ret = new HeaderHolder(root);
            } else {
                // Only the two view types returned by getItemViewType are expected here.
                throw new RuntimeException();
            }
            return ret;
        }

        void update() {
            Disposable d = Single.fromCallable(() -> {
                        // The timestamp is stored before the ids are fetched, so rows bound after
                        // the refresh already use the new signature.
                        mLastFrameModified.set(mBonesRepo.thumbLastUpdated());
                        return mBonesRepo.getAvailableBonePictures();
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(bones -> {
                        // The list is replaced as a whole and all rows are redrawn.
                        mBones.clear();
                        mBones.addAll(bones);
                        notifyDataSetChanged();
                    }, BonesGalleryFragment.this::defaultErrorHandler);
            mCompDisposable.add(d);
        }
    }

    /**
     * One list row showing a thumbnail, a highlight overlay and a "more" button. Because rows are
     * recycled, setBone resets the id and all listeners each time it binds.
     */
    public class BonesElement extends RelativeLayout {

        private long mBonePictureId;

        private BonesGalleryFragment mFrag;

        private ImageView mThumb;
        private View mHl;
        private ImageButton mMore;

        public BonesElement(BonesGalleryFragment fragment) {
            super(fragment.getActivity());
            mFrag = fragment;
            LayoutInflater.from(fragment.getActivity()).inflate(R.layout.bones_gallery_elem, this);

            mThumb = (ImageView) findViewById(R.id.item_view);
            mHl = findViewById(R.id.elem_highlight);
            mMore = (ImageButton) findViewById(R.id.bone_more);
        }

        private void showMoreContextMenu(View anchor) {
            // The picture id is stored as the view tag before the menu opens, so the code building
            // the context menu can read which picture it belongs to.
            anchor.setTag(mBonePictureId);
            mFrag.requireActivity().registerForContextMenu(anchor);
            mFrag.requireActivity().openContextMenu(anchor);
        }

        public void setBone(long bonePictureId, long lastFrameModified) {
            mBonePictureId = bonePictureId;

            // The thumbnail is loaded from the string model "bonethumb:" plus the id. The
            // timestamp signature makes Glide treat it as a new image after the repository reports
            // a newer update, and it fades in over 200 ms.
            Glide.with(getContext())
                    .load("bonethumb:" + bonePictureId)
                    .apply(new RequestOptions().signature(new TimestampSignature(lastFrameModified)))
                    .transition(DrawableTransitionOptions.withCrossFade(200))
                    .into(mThumb);

            mThumb.setOnClickListener(v -> mFrag.attach(bonePictureId));
            // A long press posts an autosave and then opens the picture for editing. A short tap
            // attaches it to the selected point.
            mThumb.setOnLongClickListener(v -> {
                requestAutosave();
                mFrag.edit(bonePictureId);
                return true;
            });

            mMore.setOnClickListener(v -> showMoreContextMenu(mMore));

            // The overlay is visible only on the row whose id matches the adapter's highlighted
            // id.
            mHl.setVisibility((mBonePictureId == mFrag.mAdapter.mBonIdToHighlight) ? VISIBLE : INVISIBLE);
        }

    }
}
