/*
 * Dialog that lists the ".clip" files in the app's private "clips" directory and lets the user
 * toggle which of them to include. On view creation it builds a RecyclerView in code, places it in
 * the layout's container and asks the adapter to update. The adapter seeds the included names from
 * the scene singleton, lists the files on an io thread, sorts them by modification time and
 * publishes them on the main thread. A long press on a row flips that clip's name in the included
 * list. The apply button posts the included names on the default EventBus and dismisses the
 * dialog. Load subscriptions are kept in a CompositeDisposable that is disposed in onStop.
 */
package ru.prinoto.stickman.editor2.skeleton.clips;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.base.Preconditions;
import com.lansatro.commons.utils.RxUtils;
import com.lansatro.commons.utils.StaticContextHolder;
import com.lansatro.fingerpaint.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.editor2.skeleton.model.UnitDrawingScene;

/**
 * Lists the clips available for embedding in the item being edited.
 * The initial state is loaded from {@link UnitDrawingScene#mClipsToInclude}.
 * A user can choose which clips to include in a current item; the chosen
 * ones are posted as an {@link EmbedClipsEvent}.
 */
public class EmbedClipsFragment extends DialogFragment {

    public static class EmbedClipsEvent {
        /**
         * Display names of the chosen clips, that is, file names with ".clip" removed.
         */
        public final List<String> mClips;

        public EmbedClipsEvent(List<String> clips) {
            mClips = clips;
        }
    }

    private ClipsAdapter mClipsAdapter = new ClipsAdapter();

    private CompositeDisposable mDisposables = new CompositeDisposable();

    /**
     * Static, so it is resolved once when the class loads, from the application context; getDir
     * creates the directory when it is absent. CustomUnitIO also resolves clip names to files
     * inside it.
     */
    public static File mInitDir = StaticContextHolder.mCtx.getDir("clips", Context.MODE_PRIVATE);

    private RecyclerView mGrid;

    private Button mApply;

    private void apply() {
        // send List<String>, list of clip <name>s
        EventBus.getDefault().post(new EmbedClipsEvent(mClipsAdapter.mClipsToInclude));
        // Unlike dismiss(), this does not throw when the host's state has already been saved.
        dismissAllowingStateLoss();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = LayoutInflater.from(getActivity())
                .inflate(R.layout.embed_clips_dialog, null);

        return root;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels a file listing still in flight, so its callback does not touch the adapter after
        // the dialog stops.
        mDisposables.dispose();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mApply = view.findViewById(R.id.clips_apply);
        mApply.setOnClickListener(v -> apply());

        // The list is created in code and attached to the rv_container FrameLayout below, filling
        // it.
        mGrid = new RecyclerView(requireActivity());
        mGrid.setBackgroundColor(getResources().getColor(R.color.medium_grey));

        mGrid.setAdapter(mClipsAdapter);
        mGrid.setAdapter(mClipsAdapter);
        // use a linear layout manager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mGrid.setLayoutManager(layoutManager);

        FrameLayout container = view.findViewById(R.id.rv_container);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        container.addView(mGrid, params);

        // Starts the asynchronous load; rows appear only once the file listing completes.
        mClipsAdapter.update();
    }

    /**
     * mTextView is not set by the constructor; onCreateViewHolder assigns it right after
     * construction.
     */
    class ClipViewHolder extends RecyclerView.ViewHolder {
        TextView mTextView;

        ClipViewHolder(View el) {
            super(el);
        }
    }

    /**
     * Holds the listed clip files and the names chosen for inclusion. A row counts as included by
     * name membership in mClipsToInclude, not by Element.mIncluded.
     */
    private class ClipsAdapter extends RecyclerView.Adapter<ClipViewHolder> {

        /**
         * Synchronized, since update() clears it while rows are read on the main thread.
         */
        List<Element> mAvailableFreeClips = Collections.synchronizedList(new LinkedList<Element>());
        List<String> mClipsToInclude = new LinkedList<>();

        private class Element {
            File mFile;
            // displayed in the UI
            String mDisplayName;
            /**
             * Captured at load time only; toggling never changes it.
             */
            boolean mIncluded;

            Element(File file, String displayName, boolean included) {
                mFile = file;
                mDisplayName = displayName;
                mIncluded = included;
            }
        }

        boolean isIncluded(String clipName) {
            return mClipsToInclude.contains(clipName);
        }

        /**
         * Toggles by display name, so two files with the same name would share one state; always
         * returns true.
         */
        boolean flipIncluded(Element element) {
            String name = element.mDisplayName;
            if (mClipsToInclude.contains(name))
                mClipsToInclude.remove(name);
            else
                mClipsToInclude.add(name);
            return true;
        }

        @Override
        public ClipViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The item is inflated with no parent, so its size is set here: a fixed width from the
            // clips_width dimension and a wrapped height.
            int width =  (int) getResources().getDimension(R.dimen.clips_width);
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.clips_item, null);

            ClipViewHolder viewHolder = new ClipViewHolder(v);
            v.setLayoutParams(lp);
            viewHolder.mTextView = (TextView) v.findViewById(R.id.clips_item);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ClipViewHolder holder, int position) {
            Element element = mAvailableFreeClips.get(position);
            String displayName = element.mDisplayName;
            // Rows are numbered from one: position 0 with name "jump" shows "1: jump".
            holder.mTextView.setText(String.format(Locale.getDefault(),
                    "%d: %s", position + 1,
                    displayName));
            // Green marks a clip that is currently included.
            holder.mTextView.setBackgroundColor(
                    isIncluded(displayName) ? Color.GREEN : Color.TRANSPARENT
            );

            // The listener captures this bind's element; a later rebind of the holder replaces it.
            holder.mTextView.setOnLongClickListener(v -> {
                flipIncluded(element);
                // Rebinds every row so the background colour reflects the toggle.
                notifyDataSetChanged();
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return mAvailableFreeClips.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Resets both lists, then seeds the chosen names from
         * UnitDrawingScene.getInstance().mClipsToInclude before listing the files, so the included
         * flags below see the scene's choice.
         */
        void update() {
            Preconditions.checkNotNull(mInitDir);
            mAvailableFreeClips.clear();
            mClipsToInclude.clear();
            mClipsToInclude.addAll(UnitDrawingScene.getInstance().mClipsToInclude);

            // listFiles returns null when the directory can't be read, hence the nullable wrapper.
            // Names are stripped of every ".clip" occurrence, e.g. "run.clip" becomes "run". The
            // list is sorted oldest first by lastModified.
            Disposable d = RxUtils.maybeOfNullable(
                    mInitDir.listFiles((dir, name) -> name.endsWith(".clip"))
            ).subscribeOn(Schedulers.io())
            .flattenAsObservable(it -> Arrays.asList(it))
            .map(file -> new Element(file,
                    file.getName().replace(".clip", ""),
                    isIncluded(file.getName().replace(".clip", ""))
            )).toSortedList((e1, e2) -> Long.compare(e1.mFile.lastModified(), e2.mFile.lastModified()))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(files -> {
                                // Runs on the main thread and appends to the list that update()
                                // just cleared.
                                mAvailableFreeClips.addAll(files);
                                notifyDataSetChanged();
                    }, Throwable::printStackTrace);

            // Kept so that onStop can cancel the load.
            mDisposables.add(d);
        }

    }

}
