/*
 * Shows the current frame's units as a scrollable strip of thumbnails with paste and add buttons,
 * for use while editing a scene. A caller hands in a Scene through init, which rebuilds the inner
 * adapter's list of names from the scene's current frame and refreshes the caption. The adapter
 * keeps one list of strings in which reserved aliases stand for the buttons, and each string is
 * mapped to a view type. Clicks post DoSelectUnitEvent on the default EventBus or call
 * MainActivity2 actions. Long presses lock the current frame on a unit, and the lock overlay marks
 * every other unit while a lock is active.
 */
package ru.prinoto.stickman;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.inject.internal.Preconditions;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.EnvUtils;

import java.util.LinkedList;

import org.greenrobot.eventbus.EventBus;

import roboguice.fragment.RoboFragment;

import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.Unit;

public class PresentUnitsFragment extends RoboFragment {

    private UnitsAdapter mAdapter = new UnitsAdapter();
    private Scene mScene;
    private TextView mCaption;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frag_present_units, null);
        // Returning true consumes every touch on the panel's root, so touches on it are not
        // handled by views lying underneath.
        root.setOnTouchListener((v, event) -> true);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        FrameLayout cont = (FrameLayout) view.findViewById(R.id.recycle_list_cont);
        RecyclerView rv = new RecyclerView(getActivity());
        // The RecyclerView is built in code and fills the container; -1, -1 means MATCH_PARENT in
        // both directions.
        cont.addView(rv, new FrameLayout.LayoutParams(-1, -1));

        int orientation;

        // The list runs across the screen's short side: vertical in landscape, horizontal in
        // portrait.
        if (EnvUtils.isLandscape(getActivity())) {
            orientation = LinearLayoutManager.VERTICAL;
        } else {
            orientation = LinearLayoutManager.HORIZONTAL;
        }

        rv.setLayoutManager(new LinearLayoutManager(getActivity(), orientation, false));
        rv.setAdapter(mAdapter);
        mCaption = (TextView) view.findViewById(R.id.unit_props_caption);
    }

    private Frame frame() {
        return mScene.currentFrame();
    }

    /**
     * Can be called before the view exists; the adapter is rebuilt either way, but the caption is
     * only set once onViewCreated has assigned it. The frame number shown is one-based, so index 0
     * displays 1.
     */
    public void init(Scene scene) {
        mScene = scene;
        mAdapter.update();
        if (mCaption != null)
            mCaption.setText(getString(R.string.frame) + " " + (mScene.getCurrentIndex() + 1));
    }

    /**
     * The list holds unit names mixed with reserved alias strings; getItemViewType turns each
     * entry into 0 for a unit thumbnail, 1 for background, 2 for add or 3 for paste.
     */
    private class UnitsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final static String ADD_ALIAS = "_add";
        private final static String BG_ALIAS = "_bg";
        private final static String PASTE_ALIAS = "_paste";
        /**
         * Rebuilt only by update and read by position in the bind and type callbacks, so its order
         * is the on-screen order.
         */
        LinkedList<String> mPresentUnits = new LinkedList<>();

        public class UnitHolder extends RecyclerView.ViewHolder {

            ImageView mThumb;
            ImageView mLock;

            public UnitHolder(View itemView) {
                super(itemView);
            }
        }

        public class ButtonHolder extends RecyclerView.ViewHolder {

            Button mThumb;

            public ButtonHolder(View itemView) {
                super(itemView);
            }
        }

        @Override
        public int getItemCount() {
            return mPresentUnits.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (ADD_ALIAS.equals(mPresentUnits.get(position))) {
                return 2;
            } else if (BG_ALIAS.equals(mPresentUnits.get(position))) {
                return 1;
            } else if (PASTE_ALIAS.equals(mPresentUnits.get(position))) {
                return 3;
            }

            return 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            final String unitName = mPresentUnits.get(position);
            final MainActivity2 act = (MainActivity2) getActivity();

            switch (getItemViewType(position)) {

                case 0:
                    // The unit name is looked up as a full manifest name. When no item matches,
                    // the binding stops and the holder keeps whatever thumbnail and listeners it
                    // showed before.
                    Manifest.Item item = Manifest.getInstance().findItemByFullName(unitName);

                    final UnitHolder uHolder = ((UnitHolder) holder);

                    if (item == null) {
                        Log.e("PresentUnitsFragment", "Error: not item " + unitName);
                        return;
                    }

                    // The thumbnail is requested through Glide with an "item:"-prefixed model
                    // string, cross-fading over 100 ms.
                    Glide.with(PresentUnitsFragment.this)
                            .load("item:"+item.makeFullName())
                            .transition(DrawableTransitionOptions.withCrossFade(100))
                            .into(uHolder.mThumb);

                    uHolder.mThumb.setBackgroundColor(Color.WHITE);
                    uHolder.mThumb.setScaleType(ImageView.ScaleType.FIT_XY);

                    final boolean locked;
                    // A unit is shown locked when the scene has a locked unit and this unit is not
                    // the one it is locked on. With no lock, or on the locked unit itself, the
                    // overlay stays hidden.
                    if (mScene.lockedUnit().has() && !mScene.lockedUnit().isLockedOn(unitName)) {
                        locked = true;
                    } else {
                        locked = false;
                    }

                    uHolder.mLock.setVisibility(locked ? View.VISIBLE : View.INVISIBLE);

                    uHolder.mThumb.setOnClickListener(v -> {

                        // Tapping a unit dimmed by another unit's lock first clears the lock, so
                        // the selection that follows is not restricted by it.
                        if (locked) {
                            mScene.lockedUnit().clear();
                        }

                        EventBus.getDefault().post(new MainActivity2.DoSelectUnitEvent(unitName));
                    });

                    // The unit must exist in the current frame by exact name, otherwise
                    // checkNotNull throws. The frame's lockOnUnit returns the name to select, and
                    // that name, not the tapped one, is posted.
                    uHolder.mThumb.setOnLongClickListener(v -> {
                        Unit u = frame().findUnitByExactName(unitName);
                        Preconditions.checkNotNull(u);
                        String newName = outer().frame().lockOnUnit(unitName);
                        EventBus.getDefault().post(new MainActivity2.DoSelectUnitEvent(newName));
                        return true;
                    });

                    break;

                case 1:
                    final ButtonHolder bgHolder = ((ButtonHolder) holder);
                    bgHolder.mThumb.setOnClickListener(v -> act.setBackground());
                    break;
                case 2:
                    final ButtonHolder addHolder = ((ButtonHolder) holder);
                    addHolder.mThumb.setOnClickListener(v -> act.insertItem());
                    break;
                case 3:
                    final ButtonHolder pasteHolder = ((ButtonHolder) holder);
                    // The paste button is disabled and drawn at 20% opacity while SceneManager has
                    // nothing to paste. Since this is decided at bind time, it only changes when
                    // the adapter rebinds.
                    boolean hasCopiedItems = SceneManager.getInstance().hasUnitToPaste();
                    pasteHolder.mThumb.setEnabled(hasCopiedItems);
                    pasteHolder.mThumb.setAlpha(hasCopiedItems ? 1f : 0.2f);
                    pasteHolder.mThumb.setOnClickListener(v -> act.pasteUnit());
                    break;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each item is wrapped in a FrameLayout as wide as its parent (-1) and as tall as its
            // content (-2).
            FrameLayout root = new FrameLayout(requireActivity());
            root.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));

            if (viewType == 0) {
                ImageView img = new ImageView(getActivity());
                img.setScaleType(ImageView.ScaleType.FIT_XY);
                int size = (int) getResources().getDimension(R.dimen.item_thumb_size);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
                lp.gravity = Gravity.CENTER;

                root.addView(img, lp);
                root.setPadding(5, 5, 5, 5);

                // The lock image uses the same centred, square layout params as the thumbnail and
                // is added after it, so it is drawn on top at the same size. Because it is neither
                // clickable nor focusable, taps pass through to the thumbnail.
                ImageView lock = new ImageView(getActivity());
                lock.setImageResource(R.drawable.small_lock);
                lock.setBackgroundColor(getResources().getColor(com.lansatro.commons.R.color.dark_grey_shade));
                lock.setScaleType(ImageView.ScaleType.CENTER);
                lock.setClickable(false);
                lock.setFocusable(false);
                root.addView(lock, lp);

                UnitHolder viewHolder = new UnitHolder(root);
                viewHolder.mThumb = img;
                viewHolder.mLock = lock;
                return viewHolder;
            } else {
                Button btn = (Button) LayoutInflater.from(getActivity()).inflate(R.layout.sidebar_btn, null);

                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -2);
                lp.gravity = Gravity.CENTER;
                root.addView(btn, lp);

                btn.setPadding(0, 10, 0, 10);
                Bitmap bitmap;
                // View type 1 gets the background label and icon, 3 gets the paste label and icon,
                // and every other button type gets the add icon with no text.
                if (viewType == 1) {
                    btn.setText(getString(R.string.background));
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.props_bg);
                } else if (viewType == 3) {
                    btn.setText(getString(R.string.paste_unit));
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.props_paste);
                } else {
                    btn.setText("");
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.props_add);
                }
                Drawable draw = new BitmapDrawable(getResources(), bitmap);
                // setCompoundDrawables uses the drawable's bounds as given, so without setBounds
                // the icon above the label would have zero size.
                draw.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                btn.setCompoundDrawables(null, draw, null, null);

                ButtonHolder holder = new ButtonHolder(root);
                holder.mThumb = btn;
                return holder;
            }
        }

        /**
         * Starts by emptying the list, so a null scene, or a current frame outside the scene's
         * selected range, leaves an empty strip. Otherwise paste comes first, then the frame's
         * units that resolve in the manifest, then add. Example: units "a" and "b" where only "a"
         * resolves gives [_paste, a, _add], with view types 3, 0, 2.
         */
        void update() {
            mPresentUnits.clear();

            if (mScene != null && mScene.selectedRange().contains(frame())) {

                mPresentUnits.add(PASTE_ALIAS);

                for (Unit u : frame().getUnits()) {
                    if (Manifest.getInstance().findItemByFullName(u.getName()) != null) {
                        mPresentUnits.add(u.getName());
                    }
                }

                mPresentUnits.add(ADD_ALIAS);
                notifyDataSetChanged();
            } else {
                notifyDataSetChanged();
            }
        }

        private PresentUnitsFragment outer() {
            return PresentUnitsFragment.this;
        }
    }
}
