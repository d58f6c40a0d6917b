/*
 * Lists autosaved .ati files as a vertical column of thumbnails, and turns a tap on one into an
 * OpenItemEvent on the default EventBus. The owning activity calls update() to refresh the list.
 * The adapter lists the autosave directory through a Maybe, moves to the main thread, then
 * replaces its file list sorted by FILE_ORDERING reversed and notifies the RecyclerView. All
 * subscriptions go into one CompositeDisposable that is cleared on stop, so a listing that
 * finishes after the fragment stops is dropped.
 */
package ru.prinoto.stickman.editor2.skeleton.landing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.lansatro.commons.utils.RxUtils;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.fingerpaint.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nonnull;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.editor2.images.TimestampSignature;
import ru.prinoto.stickman.editor2.skeleton.model.ItemAutosaver;

public class AutosavedItemsFragment extends Fragment {

    private AutosavedAdapter mAdapter;
    /**
     * Cleared in onStop rather than disposed, so the same container keeps accepting subscriptions
     * from later update() calls after a restart.
     */
    private CompositeDisposable mDisposables = new CompositeDisposable();

    public boolean hasAny() {
        return ItemAutosaver.hasAny();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflated with no parent, so layout params on the root of autosaved_list are not applied.
        return layoutInflater.inflate(R.layout.autosaved_list, null);
    }

    @Override
    public void onStop() {
        super.onStop();
        mDisposables.clear();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        mAdapter = new AutosavedAdapter();
        RecyclerView rv = new RecyclerView(requireActivity());
        ((ViewManager)view.findViewById(R.id.rv_container)).addView(rv, new FrameLayout.LayoutParams(-1, -1));
        rv.setAdapter(mAdapter);
        rv.setLayoutManager(new LinearLayoutManager(requireActivity(), RecyclerView.VERTICAL, false));
        update();
    }


    /**
     * Precondition: onViewCreated must already have run, because mAdapter is assigned only there.
     */
    public void update() {
        Disposable disposable = mAdapter.update(ItemAutosaver.getDir(requireContext()));
        mDisposables.add(disposable);
    }

    private class AutosavedAdapter extends RecyclerView.Adapter<AutosavedAdapter.ViewHolder> {

        List<File> mFiles = new LinkedList<>();

        File getItem(int i) {
            return mFiles.get(i);
        }

        @Override
        public int getItemCount() {
            return mFiles.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {
            final File item = getItem(i);
            // The listener captures this position's File, and a new listener is set on every bind,
            // so a recycled holder always opens its current file.
            viewHolder.mThumb.setOnClickListener(v -> {
                EventBus.getDefault().post(new OpenItemEvent(item));
            });
            // The TimestampSignature built from the file becomes part of Glide's cache key, so a
            // different signature for the same path makes Glide load the thumbnail again.
            Glide.with(requireContext())
                    .load("fitem:" + item.getAbsolutePath())
                    .apply(new RequestOptions().signature(new TimestampSignature(item)))
                    .transition(DrawableTransitionOptions.withCrossFade(100))
                    .into(viewHolder.mThumb);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            final View inflate = LayoutInflater.from(getActivity()).inflate(R.layout.autosaved_item_slot, null);
            final ViewHolder viewHolder = new ViewHolder(inflate);
            viewHolder.mThumb = (ImageView) inflate.findViewById(R.id.autosaved_slot);
            return viewHolder;
        }

        /**
         * Only names ending in .ati are kept. If the Maybe completes without a value, the list is
         * emptied. Errors go to UIUtils.unknownError and leave the current list unchanged.
         */
        public Disposable update(@Nonnull File dir) {
            return RxUtils.maybeOfNullable(dir.listFiles((file, s) -> {
                return s.endsWith(".ati");
            })).subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe((files) -> {
                  mFiles.clear();
                  mFiles.addAll(ItemAutosaver.FILE_ORDERING.reverse().immutableSortedCopy(Arrays.asList(files)));
                  notifyDataSetChanged();
              }, UIUtils::unknownError, () -> {
                 mFiles.clear();
                 notifyDataSetChanged();
              });
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView mThumb;

            ViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

}
