/*
 * Shows a dialog listing the embedded clip names of one unit and turns a tap on a row into a
 * SimpleClipEvent posted on the default EventBus. The unit name travels in the fragment arguments
 * set by makeDialog and is read back in onCreate. onStart fills the adapter on a background thread
 * and onStop cancels that load through the shared CompositeDisposable. onViewCreated builds the
 * list in code and places it in the inflated layout. A tapped row opens a range dialog for the
 * current scene, and that dialog's callback posts the unit, clip and range.
 */
package ru.prinoto.stickman.features.editor.widgets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.base.Preconditions;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.UIUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.features.editor.EditorDialogs;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.clip.ClipHelper;
import ru.prinoto.stickman.units.manifest.Manifest;

public class PasteClipFragment extends DialogFragment {

    /**
     * Arguments key, prefixed with the class name so it is scoped to this fragment.
     */
    public static final String EXTRA_UNITNAME = PasteClipFragment.class.getName() + ":unit_name";
    private ClipsAdapter mClipsAdapter = new ClipsAdapter();
    private RecyclerView mGrid;
    private String mUnitName;
    /**
     * Holds the running clip load so onStop can cancel it before rows are added to a stopped
     * dialog.
     */
    private CompositeDisposable mDisposables = new CompositeDisposable();

    public PasteClipFragment() {
    }

    /**
     * Returns an unshown fragment, so the caller must show it. The name is kept in the arguments,
     * which the framework restores when it recreates the fragment.
     */
    public static PasteClipFragment makeDialog(@Nonnull FragmentActivity activity, @Nonnull String unitname) {
        PasteClipFragment f = new PasteClipFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_UNITNAME, unitname);
        f.setArguments(args);
        return f;
    }

    /**
     * Opens the range dialog before dismissing this one, while the fragment manager is still
     * reachable. The range dialog's callback then posts the event with the chosen from and to
     * values.
     */
    private void doSelect(String name) {
        EditorDialogs.simpleBatchDialog(scene(), requireActivity(), R.string.paste_clip, (from, to) -> {
            EventBus.getDefault().post(new SimpleClipEvent(mUnitName, name, from, to));
            return true;
        }, null).show(requireFragmentManager(), "select_range");
        dismiss();
    }

    /**
     * Reads the scene current at call time from the singleton, not one cached when the dialog
     * opened.
     */
    private Scene scene() {
        return SceneManager.getInstance().getCurrentScene();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle rawArgs = getArguments();
        // Guava throws NullPointerException here if the fragment was built without arguments
        // instead of through makeDialog.
        Preconditions.checkNotNull(rawArgs);
        mUnitName = rawArgs.getString(EXTRA_UNITNAME);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.paste_clip_dialog, null);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loads asynchronously, at every start, since onStop cancels a load in progress. Rows
        // appear only when loading completes, because the adapter is notified in onComplete.
        mDisposables.add(mClipsAdapter.update());
    }

    @Override
    public void onStop() {
        super.onStop();
        // clear disposes the load but keeps the composite usable, so the next onStart can add a
        // new one.
        mDisposables.clear();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The list is created in code and added to rv_container so that it fills the container.
        mGrid = new RecyclerView(requireActivity());
        mGrid.setBackgroundColor(getResources().getColor(com.lansatro.commons.R.color.medium_grey));
        mGrid.setAdapter(mClipsAdapter);
        mGrid.setAdapter(mClipsAdapter);
        mGrid.setLayoutManager(new LinearLayoutManager(getActivity()));

        FrameLayout rv_container = view.findViewById(R.id.rv_container);
        rv_container.addView(mGrid, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    class ClipViewHolder extends RecyclerView.ViewHolder {

        public ClipViewHolder(View view) {
            super(view);
        }

        TextView mTextView;
    }

    private class ClipsAdapter extends RecyclerView.Adapter<ClipViewHolder> {

        /**
         * Rows are added by update on the main thread, through observeOn, and are read on the main
         * thread by the adapter callbacks.
         */
        List<Element> mClips = Collections.synchronizedList(new LinkedList<>());

        @Override
        public int getItemCount() {
            return mClips.size();
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, so it follows the row's place in the list rather than the
            // clip itself.
            return position;
        }

        @Override
        public void onBindViewHolder(ClipViewHolder holder, int position) {
            final Element element = mClips.get(position);
            // Numbering starts at one, so position 0 with clip "walk" shows "1: walk".
            holder.mTextView.setText(String.format(Locale.getDefault(), "%d: %s", position + 1, element.mDisplayName));
            holder.mTextView.setOnClickListener(v -> {
                // The display name is passed on as the clip name in the event.
                PasteClipFragment.this.doSelect(element.mDisplayName);
            });
        }

        @Override
        public ClipViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every row gets the fixed width from clips_width, and its height wraps the text.
            int width = (int) getResources().getDimension(R.dimen.clips_width);
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);

            View view = LayoutInflater.from(getActivity()).inflate(R.layout.clips_item, null);
            view.setLayoutParams(params);

            ClipViewHolder holder = new ClipViewHolder(view);
            holder.mTextView = view.findViewById(R.id.clips_item);

            return holder;
        }

        /**
         * Empties the list, then looks up the manifest item by mUnitName on the io scheduler and
         * gets its embedded clip names. Each name becomes one Element, added on the main thread.
         * The returned Disposable lets the caller cancel the whole chain.
         */
        Disposable update() {
            mClips.clear();

            return Observable.fromCallable(() -> ClipHelper.embeddedClipsNames(
                    Manifest.getInstance().findItemByFullName(mUnitName)))
                    .subscribeOn(Schedulers.io())
                    .flatMap(Observable::fromIterable)
                    .map(name -> new Element(name, true))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(mClips::add,
                            e -> {
                                // On error only a toast and the stack trace appear, and the
                                // adapter is not notified on this path.
                                UIUtils.niceToast("Error", UIUtils.TOAST_KIND.ERROR);
                                e.printStackTrace();
                            },
                            this::notifyDataSetChanged);
        }

        /**
         * update creates every element with the embedded flag set to true.
         */
        private class Element {
            String mDisplayName;
            boolean mEmbedded;

            Element(String displayName, boolean embedded) {
                mDisplayName = displayName;
                mEmbedded = embedded;
            }
        }
    }

    /**
     * Carries the unit name, the clip name and the range chosen in the range dialog. The fields
     * are package-private, so only code in this package can read them.
     */
    public static class SimpleClipEvent {
        String unitName;
        String clipName;
        int start;
        int end;

        public SimpleClipEvent(String unitName, String clipName, int start, int end) {
            this.unitName = unitName;
            this.clipName = clipName;
            this.start = start;
            this.end = end;
        }
    }
}
