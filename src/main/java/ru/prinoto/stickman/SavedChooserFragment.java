/*
 * Lists saved scene archives in a thumbnail grid, plus a separate autosave tile, and opens a
 * chosen scene either for editing or for playback. The list is rescanned from the save directory
 * on a new background thread; that happens when postUpdate is called and when a local ACTION_SAVED
 * broadcast arrives. The result is handed to the UI thread. Opening a scene starts an asynchronous
 * load through SceneManager behind a progress dialog. onSceneLoaded dismisses the dialog, reads
 * the stored Future and then starts the editor or the preview activity. mModeBest switches the
 * list between files prefixed "best_", which open in play mode, and all other archives.
 */
package ru.prinoto.stickman;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ScrProps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import ru.prinoto.stickman.editor2.images.TimestampSignature;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.utils.Crash;

@Deprecated
public class SavedChooserFragment extends DialogFragment {

    /**
     * Read once when the class is initialised, from StickmanApp.sInstance, so the application
     * instance must be set before this class is first used.
     */
    private static final int THUMB_WIDTH = (int) StickmanApp.sInstance
            .getResources().getDimension(R.dimen.saved_scene_thumb_width);
    private static final int THUMB_HEIGHT = (int) StickmanApp.sInstance
            .getResources().getDimension(R.dimen.saved_scene_thumb_height);

    public static final String ACTION_SAVED = "action_saved";

    static final int OPEN = 0;

    static final int DELETE = 1;

    static final int SHARE = 2;

    private static final String TAG = "savedchooser";

    private RecyclerView mList;

    public boolean mModeBest = false;
    private ScenesAdapter mAdapter = new ScenesAdapter();
    private BroadcastReceiver mMsgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
                if (mAdapter != null)
                    mAdapter.postUpdate();
        }
    };
    private Future<Scene> mFutureScene;
    private View mAutosavedWidget;
    private GridLayoutManager mGridLayoutManager;
    private ProgressDialog mPd;

    @NonNull
    static String extractArchiveName(String texname) {
        // Removes every ".ats" occurrence, for example "walk.ats" becomes "walk".
        return texname.replace(".ats", "");
    }

    private void loadSceneByPath(final String path, boolean playMode) {
        // The dialog is kept in mPd so that onSceneLoaded can dismiss it once the load finishes.
        mPd = new ProgressDialog(getActivity());
        mPd.setMessage(getString(R.string.loading));
        mPd.show();

        try {
            // loading task callback will dismiss the dialog
            mFutureScene = SceneManager.getInstance().loadSceneAsync(path, playMode);
        } catch (RejectedExecutionException e) {
            // When the executor rejects the task no callback will come, so the dialog is dismissed
            // here and mPd is cleared, and onSceneLoaded then skips its own dismissal.
            Log.d(TAG, "preparePreviewAsync: task rejected");
            mPd.dismiss();
            mPd = null;
            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
        }
    }

    private void updateAutosave() {
        File autosaved = new File(StickmanApp.getSaveArchiveName("aaa_autosaved"));
        if (autosaved.exists()) {
            mAutosavedWidget.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the tile's space in the layout when no autosave
            // archive exists.
            mAutosavedWidget.setVisibility(View.INVISIBLE);
        }
    }

    public void deleteScene(String sceneName) {
        File scene = new File(StickmanApp.SAVED_DIR + "/" + sceneName);
        // The result of delete is ignored; the rescan shows whatever is left in the directory.
        scene.delete();
        mAdapter.postUpdate();
    }

    public String getNameByPosition(int adapterPosition) {
        return mAdapter.getItem(adapterPosition);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the fragment's whole lifetime and unregistered in onDestroy; each
        // ACTION_SAVED broadcast triggers a background rescan.
        LocalBroadcastManager.getInstance(StickmanApp.sInstance).registerReceiver(mMsgReceiver,
                new IntentFilter(ACTION_SAVED));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.saved_chooser2, null);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(StickmanApp.sInstance).unregisterReceiver(mMsgReceiver);
    }

    public void onSceneLoaded(boolean playMode) {
        if (mPd != null) {
            mPd.dismiss();
            mPd = null;
        }

        try {
            // get rethrows any failure from the load task. On failure the error is reported, a
            // toast is shown and no activity is started.
            mFutureScene.get();
        } catch (Exception e) {
            e.printStackTrace();
            Crash.report(e);
            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
            return;
        }

        if (playMode) {
            // Play mode opens FullPreviewOld with the "credits" and "no_ads" extras set; edit mode
            // opens MainActivity2.
            Intent i = new Intent(getActivity(), FullPreviewOld.class);
            i.putExtra("credits", true);
            i.putExtra("no_ads", true);
            startActivity(i);
        } else {
            Intent i = new Intent(getActivity(), MainActivity2.class);
            requireActivity().startActivity(i);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        mList = new RecyclerView(getActivity());

        FrameLayout fl = (FrameLayout) view.findViewById(R.id.rv_container);
        fl.addView(mList);

        mGridLayoutManager = new GridLayoutManager(getActivity(), 1);

        mList.setLayoutManager(mGridLayoutManager);
        mList.setAdapter(mAdapter);

        // The span count needs the measured width, so it is set in the first pre-draw pass and
        // then removed. Returning false cancels that one draw, so the padded layout is drawn
        // instead. Example: width 1000 and THUMB_WIDTH 300 give 3 columns and (1000 - 900) / 2 =
        // 50 px padding on each side, centring the grid. A width narrower than one thumbnail still
        // gets one column.
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                int spanCount = view.getWidth() / THUMB_WIDTH;
                if (spanCount == 0) spanCount = 1;
                mGridLayoutManager.setSpanCount(spanCount);

                int spare = (view.getWidth() - THUMB_WIDTH * spanCount) / 2;
                // Outside best mode, a scaled top padding of 100 is added above the first row.
                mList.setPadding(spare, ScrProps.scale(mModeBest ? 0 : 100), spare, 0);
                mAdapter.notifyDataSetChanged();
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                return false;
            }
        });

        // The autosave tile reuses the list item layout with a green background. It always opens
        // the "aaa_autosaved" archive for editing, and updateAutosave controls whether it is
        // visible.
        mAutosavedWidget = LayoutInflater.from(getActivity()).inflate(R.layout.saved_scenes_new, null);
        mAutosavedWidget.setBackgroundColor(getResources().getColor(com.lansatro.commons.R.color.bright_green));
        FrameLayout cont = (FrameLayout) view.findViewById(R.id.autosaved_container);
        cont.addView(mAutosavedWidget);

        final ImageView thumb = (ImageView) mAutosavedWidget.findViewById(R.id.save_thumb);
        ((TextView) mAutosavedWidget.findViewById(R.id.saved_label)).setText(R.string.autosaved);
        thumb.setScaleType(ImageView.ScaleType.FIT_XY);

        mAutosavedWidget.setLayoutParams(new FrameLayout.LayoutParams(THUMB_WIDTH, THUMB_HEIGHT));
        mAutosavedWidget.setOnClickListener(v -> openSceneByName("aaa_autosaved"));
    }

    public void openSceneByName(String name) {
        Analytics.event("content", "load_saved", name);
        String path = StickmanApp.getSaveArchiveName(name);
        loadSceneByPath(path, false);
    }

    public void playSceneByName(String name) {
        Analytics.event("content", "load_played", name);
        String path = StickmanApp.getSaveArchiveName(name);
        loadSceneByPath(path, true);
    }

    public void reload() {
        mAdapter.postUpdate();
    }

    public void share(String texName) {
        // texName carries the ".ats" extension. The source path is rebuilt from the bare name, and
        // the copy is written under APP_DIR with the full file name.
        String src = StickmanApp.getSaveArchiveName(extractArchiveName(texName));
        String dst = StickmanApp.APP_DIR + "/" + texName;

        File exportFile = new File(dst);
        try {
            exportFile.createNewFile();
            IOUtils.copy(new FileInputStream(new File(src)), new FileOutputStream(exportFile));
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("application/x-zip-compressed");

        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Animating Touch Saved");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "extra text");
        sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + dst));
        startActivity(Intent.createChooser(sharingIntent, "Send the file"));
    }

    class ScenesAdapter extends RecyclerView.Adapter<ScenesAdapter.ViewHolder> {

        private Drawable mStarDrawable;

        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView mThumb;
            TextView mName;

            public ViewHolder(View itemView) {
                super(itemView);
            }
        }

        private List<String> mScenes = new LinkedList<>();

        ScenesAdapter() {
            // The star is a prepared drawable with explicit bounds, because setCompoundDrawables
            // in onBindViewHolder does not size drawables itself.
            Bitmap oneStar = BitmapFactory.decodeResource(StickmanApp.sInstance.getResources(), R.drawable.one_star);
            mStarDrawable = new BitmapDrawable(StickmanApp.sInstance.getResources(), oneStar);
            mStarDrawable.setBounds(0, 0, oneStar.getWidth(), oneStar.getHeight());
        }

        /**
         * Runs on a background thread from postUpdate. synchronized makes overlapping scans run
         * one at a time, but the list itself is only replaced inside the posted UI-thread task.
         */
        private synchronized void update() {

            String[] list = new File(StickmanApp.SAVED_DIR).list((dir, filename) -> {
                boolean hidden = filename.startsWith("~");
                boolean autosave = filename.startsWith("aaa_autosaved");
                // Keeps ".ats" files that neither start with "~" nor are the autosave. Of those,
                // best mode keeps only "best_" files and normal mode keeps only the others.
                if (!(filename.endsWith(".ats") && !hidden && !autosave)) {
                    return false;
                }

                return mModeBest == filename.startsWith("best_");
            });

            // File.list returns null when the directory is missing or cannot be read, and that
            // case becomes an empty list.
            if (list == null) list = new String[] {};

            // Puts the newest files first: each comparison takes rhs's modification time minus
            // lhs's, in whole seconds.
            Arrays.sort(list, (lhs, rhs) -> {
                long LFile = new File(StickmanApp.getSaveArchiveName(rhs)).lastModified() / 1000;
                long RFile = new File(StickmanApp.getSaveArchiveName(lhs)).lastModified() / 1000;
                return (int) (LFile - RFile);
            });

            final List<String> scenes = Arrays.asList(list);

            // The fragment may be detached by the time the scan finishes. In that case the list
            // and UI refresh are skipped.
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    mScenes.clear();
                    mScenes.addAll(scenes);
                    notifyDataSetChanged();
                    updateAutosave();
                });
            }
        }

        public String getItem(int position) {
            return mScenes.get(position);
        }

        @Override
        public int getItemCount() {
            return mScenes.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            String filename = getItem(position);
            String sceneName = extractArchiveName(filename);
            // A "best_" prefix marks a play-mode scene; it is tapped into playback and shows the
            // star to the left of its name. The name passed on keeps the prefix.
            boolean playMode = filename.startsWith("best_");
            holder.mName.setText(sceneName);
            holder.mName.setCompoundDrawables(playMode?mStarDrawable:null, null, null, null);

            // The modification time is used as the Glide signature, so a re-saved scene gets a
            // fresh thumbnail instead of a cached one.
            long lastMod = new File(StickmanApp.getSaveArchiveName(sceneName)).lastModified();
            Glide.with(SavedChooserFragment.this)
                    .load("saved:" + sceneName)
                    .apply(new RequestOptions()
                            .signature(new TimestampSignature(lastMod)))
                    .transition(DrawableTransitionOptions.withCrossFade(200))
                    .into(holder.mThumb);

            holder.itemView.setOnLongClickListener(v -> {
                // The adapter position is stored as the view's tag before the activity's context
                // menu is opened for it; getNameByPosition maps such a position back to a file
                // name.
                v.setTag(position);
                SavedChooserFragment.this.getActivity().registerForContextMenu(v);
                SavedChooserFragment.this.getActivity().openContextMenu(v);
                return true;
            });

            holder.itemView.setOnClickListener(v -> {
                if (playMode) {
                    outer().playSceneByName(sceneName);
                } else {
                    outer().openSceneByName(sceneName);
                }
            });
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(getActivity()).inflate(R.layout.saved_scenes_new, null);

            ViewHolder holder = new ViewHolder(root);
            holder.mThumb = (ImageView) root.findViewById(R.id.save_thumb);
            holder.mName = (TextView) root.findViewById(R.id.saved_label);

            return holder;
        }

        public void postUpdate() {
            // Each call starts a new thread, so the directory scan never runs on the caller's
            // thread.
            new Thread(() -> {
                update();
            }).start();
        }

        private SavedChooserFragment outer() {
            return SavedChooserFragment.this;
        }
    }
}
