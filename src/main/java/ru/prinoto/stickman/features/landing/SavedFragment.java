/*
 * Shows saved scenes as a grid and acts on the chosen one, either embedded as a screen or shown as
 * a dialog, with getShowsDialog() deciding the behaviour. ScenesAdapter binds the shared
 * Scenes.mScenes list and gives the autosave entry a special tile. A tap either loads the scene
 * through SceneManager and starts MainEditor, or, in dialog mode, appends it into the copy-paste
 * buffer and pastes it into the hosting MainEditor. A long press opens a context menu whose group
 * id carries the adapter position, and onContextItemSelected routes it to open, delete or share.
 * Background work is RxJava, collected in mDisposables and cleared on every pause.
 */
package ru.prinoto.stickman.features.landing;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.UIUtils;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import ru.prinoto.stickman.SceneLoader;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.artifacts.Scenes;
import ru.prinoto.stickman.editor2.images.TimestampSignature;
import ru.prinoto.stickman.features.editor.MainEditor;
import ru.prinoto.stickman.features.share.ShareFragment;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.manifest.Manifest;
import ru.prinoto.stickman.units.scene.MissingPackException;

public class SavedFragment extends DialogFragment {

    private static final String TAG = "savedchooser";
    private RecyclerView mList;

    /**
     * Menu item ids added in onCreateContextMenu; onContextItemSelected compares getItemId against
     * them, while the group id carries the list position.
     */
    static final int OPEN = 0;
    static final int DELETE = 1;
    static final int SHARE = 2;

    private ProgressDialog mPd;
    private ScenesAdapter mAdapter = new ScenesAdapter();
    /**
     * Holds every in-flight load; onPause clears it so callbacks do not run into a paused
     * fragment. clear, unlike dispose, leaves it usable for later subscriptions.
     */
    private CompositeDisposable mDisposables = new CompositeDisposable();

    public static final String ACTION_SAVED = "action_saved";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.saved_chooser2, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        mDisposables.clear();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mList = new RecyclerView(requireActivity());
        ViewGroup rvContainer = view.findViewById(R.id.rv_container);
        rvContainer.addView(mList);
        final GridLayoutManager glm = new GridLayoutManager(getActivity(), 1);
        mList.setLayoutManager(glm);

        mList.setAdapter(mAdapter);

        TextView shareCaption = view.findViewById(R.id.saved_share_caption);

        // In dialog mode the paste caption gets 75% of the screen width and full height (-1 is
        // MATCH_PARENT), and its line breaks become spaces; a 1080 px screen gives an 810 px
        // caption.
        if (getShowsDialog()) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (ScrProps.screenWidth * 0.75f), -1);
            shareCaption.setLayoutParams(params);
            shareCaption.setText(getString(R.string.paste_scene).replace('\n', ' '));
        } else {
            shareCaption.setVisibility(View.GONE);
        }

        // Runs once, when the view width is first known. It fits as many thumbnail columns as the
        // width allows and centres the grid with equal side padding.
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                final int minWidth = (int)StickmanApp.sInstance.getResources().getDimension(R.dimen.saved_scene_thumb_width);

                // Example: a 1080 px view with 300 px thumbnails gives 3 spans and (1080 - 900) /
                // 2 = 90 px padding per side; a view narrower than one thumbnail still gets 1
                // span.
                int spans = view.getWidth() / minWidth;


                if (spans == 0) {
                    spans = 1;
                }
                glm.setSpanCount(spans);

                int pad = view.getWidth() - minWidth * spans;
                pad /= 2;
                mList.setPadding(pad, 0, pad, 0);
                mAdapter.notifyDataSetChanged();

                // Removing the listener stops the layout from being recomputed on every frame;
                // returning false cancels this draw, so the next draw uses the new span count and
                // padding.
                view.getViewTreeObserver().removeOnPreDrawListener(this);

                return false;
            }
        });
        mAdapter.reload(false);
    }


    private class ScenesAdapter extends RecyclerView.Adapter<ScenesAdapter.ViewHolder> {
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(SavedFragment.this.getActivity()).inflate(R.layout.saved_scenes_new, null);
            ViewHolder vh = new ViewHolder(view);
            vh.mThumb = view.findViewById(R.id.save_thumb);
            vh.mName = view.findViewById(R.id.saved_label);
            vh.mAutosaved = view.findViewById(R.id.saved_scene_autosaved);
            return vh;
        }


        /**
         * Reads straight from the static Scenes.mScenes list, as does getItemCount, so the adapter
         * keeps no copy of its own.
         */
        Scenes.Item getItem(int position) {
            return Scenes.mScenes.get(position);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final Scenes.Item item = getItem(position);
            // The entry named aaa_autosaved gets a green tile with only the autosave label and no
            // long-press menu. Both branches set every visibility and long-press listener because
            // holders are recycled between the two kinds of item.
            if (item.mName.equals("aaa_autosaved")) {
                holder.itemView.setBackgroundColor(SavedFragment.this.getResources().getColor(R.color.bright_green));
                holder.mAutosaved.setVisibility(View.VISIBLE);
                holder.mThumb.setVisibility(View.GONE);
                holder.mName.setVisibility(View.GONE);
                holder.itemView.setOnLongClickListener(null);
                holder.itemView.setLongClickable(false);
            } else {
                holder.mAutosaved.setVisibility(View.GONE);
                holder.mName.setVisibility(View.VISIBLE);
                holder.mName.setText(item.mName);
                holder.mThumb.setVisibility(View.VISIBLE);
                File thumb = new File(StickmanApp.getSaveArchiveName(item.mName));
                // The archive's modification time becomes the Glide cache signature, so a
                // rewritten archive yields a fresh thumbnail instead of the cached one.
                final long timestamp = thumb.lastModified();

                Glide
                        .with(SavedFragment.this)
                        .load("saved:" + item.mName)
                        .apply(new RequestOptions().signature(new TimestampSignature(timestamp)))
                        .transition(DrawableTransitionOptions.withCrossFade(200))
                        .into(holder.mThumb);

                // не CONTEXT, а именно VIEW
                holder.itemView.setOnLongClickListener((view) -> {
                    view.setTag(position);
                    SavedFragment.this.requireActivity().registerForContextMenu(view);
                    SavedFragment.this.requireActivity().openContextMenu(view);

                    // Returning true consumes the long press, so no click follows it.
                    return true;
                    });
            }

            // In dialog mode a tap pastes the scene into the host editor; otherwise it opens the
            // scene as the current one.
            holder.itemView.setOnClickListener(v -> {
                if (getShowsDialog()) {
                    copySceneToBuffer(item.mName);
                } else {
                    openSceneByName(item.mName);
                }
            });
        }

        @Override
        public int getItemCount() {
            return Scenes.mScenes.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView mThumb;
            TextView mName;
            TextView mAutosaved;

            public ViewHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * Once Scenes.collect reports data, the whole list is rebound and the data argument is
         * ignored; failures are only logged.
         */
        void reload(boolean byMtime) {
            Scenes.collect(byMtime,
                    data -> SavedFragment.this.mAdapter.notifyDataSetChanged(),
                    e -> Log.e(TAG, "reload: ", e));
        }
    }

    /**
     * A true call creates a new dialog, shows it and stores it in mPd; a false call dismisses only
     * the dialog held there, and does nothing before the first true call.
     */
    private void flipProgressDialog(boolean flag) {
        if (flag) {
            mPd = new ProgressDialog(getActivity());
            mPd.setMessage(getString(com.appodeal.ads.R.string.loading));
            mPd.setCanceledOnTouchOutside(false);
            mPd.show();
        } else {
            if (mPd != null)
                mPd.dismiss();
        }
    }

    private void loadSceneByPath(String absPath) {

        // Progress is shown in onSubscribe and hidden by doFinally, which runs after success,
        // error or disposal. The subscription joins mDisposables, so onPause cancels it.
        SceneManager.getInstance()
                .loadSceneAsync(absPath)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> flipProgressDialog(false))
                .subscribe(new SingleObserver<Scene>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposables.add(d);
                        flipProgressDialog(true);
                    }

                    @Override
                    public void onSuccess(Scene scene) {

                        Intent i = new Intent(requireActivity(), MainEditor.class);
                        requireActivity().startActivity(i);
                    }

                    @Override
                    public void onError(Throwable e) {
                        onLoadingError(requireContext(), e);
                    }
                });
    }

    /**
     * Checks the cause, not the throwable itself. A MissingPackException cause lists each missing
     * pack on its own line under "Missing packs:"; any other error shows the generic error string.
     */
    public static void onLoadingError(Context context, Throwable throwable) {
        String errorMessage ;
        if (throwable.getCause() instanceof MissingPackException) {
            StringBuilder sb = new StringBuilder();
            sb.append("Missing packs:\n");
            for (String missed: ((MissingPackException)throwable.getCause()).mMissedPacks) {
                sb.append(missed);
                sb.append("\n");
            }
            errorMessage = sb.toString();
        } else {
            errorMessage = context.getResources().getString(R.string.error);
        }

        Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();

        throwable.printStackTrace();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * EasyPermissions calls this once the STORAGE_REQUEST permission is granted; it only shows a
     * toast, so a share that was interrupted by the request has to be started again.
     */
    @SuppressWarnings("MissingPermission")
    @AfterPermissionGranted(STORAGE_REQUEST)
    public void perform() {
        Toast.makeText(requireActivity(), "Permission granted", Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns true only if external storage write access is already held. Otherwise it starts the
     * request and returns false, and the answer comes back through onRequestPermissionsResult.
     */
    private boolean wasPermissionGranted() {
        if (!EasyPermissions.hasPermissions(requireActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST);
            return false;
        } else {
            // write requires only external_storage permission
            return true;
        }
    }

    public void deleteScene(String fileName) {
        File ret = new File(StickmanApp.SAVED_DIR + "/" + fileName);
        ret.delete();
        mAdapter.reload(false);
    }

    public void reload() {
        mAdapter.reload(false);
    }

    /**
     * Appends .ats to the item's name; extractArchiveName strips it again, so walk becomes
     * walk.ats and then walk.
     */
    public String getFilenameByPosition(int position) {
        return mAdapter.getItem(position).mName + ".ats";
    }

    private static final int STORAGE_REQUEST = 1;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getGroupId();

        String sel = getFilenameByPosition(position);

        if (item.getItemId() == OPEN) {
            openSceneByName(sel);
        } else if (item.getItemId() == DELETE) {
            deleteScene(sel);
        } else if (item.getItemId() == SHARE) {
            share(sel);
        }
        return true;
    }

    /**
     * Copies the saved archive into EXTERNAL_UTIL under the given name, then offers it through the
     * FileProvider authority in an application/zip ACTION_SEND chooser. An IOException from
     * creating or copying the file reaches share.
     */
    private File doShare(String fileName) throws IOException {
        File f = new File(StickmanApp.EXTERNAL_UTIL, fileName);
        f.createNewFile();
        FileUtils.copyFile(new File(StickmanApp.getSaveArchiveName(extractArchiveName(fileName))), f, true);
        Uri uri = FileProvider.getUriForFile(requireContext(), "com.lansatro.animation2.fileprovider", f);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        sendIntent.setType("application/zip");
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share)));
        return f;
    }

    private void copySceneToBuffer(String fileName) {
        // Requires the host activity to be a MainEditor; the cast throws otherwise.
        MainEditor host = (MainEditor) requireActivity();
        SceneManager.getInstance().getCurrentScene();

        // Reads the archive on the io scheduler and copies all of its frames into the copy-paste
        // buffer on the main thread. It then waits for the manifest reload before the host pastes
        // and this dialog closes; any failure goes to onLoadingError.
        Disposable d = Single
                .fromCallable(() ->
                        SceneLoader.appendScene(StickmanApp.getSaveArchiveName(fileName))
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(loaded -> SceneManager.getInstance().mCPBuffer.copyFrames(loaded, loaded.getFrames()))
                .ignoreElement()
                .andThen(Manifest.getInstance().requestReload())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(loaded -> {
                    host.doPasteFromBuffer();
                    dismiss();
                }, e -> onLoadingError(requireContext(), e));

        mDisposables.add(d);
    }

    public void openSceneByName(String fileName) {
        Analytics.event("content", "load_saved", fileName);
        loadSceneByPath(StickmanApp.getSaveArchiveName(fileName));
    }

    private void doConvert(String fileName) {
        String path = StickmanApp.getSaveArchiveName(extractArchiveName(fileName));
        FragmentManager mgr = getChildFragmentManager();
        mgr.beginTransaction()
                .replace(R.id.share_headless, ShareFragment.newInstance(path))
                .commit();
    }

    /**
     * Removes every occurrence of .ats, not only a trailing one.
     */
    static String extractArchiveName(String absPath) {
        String ret = absPath.replace(".ats", "");
        return ret;
    }

    public void share(String fileName) {
        if (wasPermissionGranted()) {
            try {
                doShare(fileName);
                File util = new File(StickmanApp.EXTERNAL_UTIL);

                // The toast names only the last two parts of the EXTERNAL_UTIL path: its parent
                // folder and the folder itself.
                String shownPath = util.getParentFile().getName() + "/" + util.getName();
                UIUtils.niceToast(String.format(getString(R.string.scene_copied_to), shownPath), UIUtils.TOAST_KIND.INFO);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(requireActivity(), R.string.error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Skipped in dialog mode, and when the fragment is detached, because getString needs a
     * context. The index becomes each item's group id, which onContextItemSelected reads back as
     * the list position.
     */
    public void onCreateContextMenu(ContextMenu conmenu, int index) {
        if (getShowsDialog()) {
            // диалог выбора сцены, контекстное меню не нужно
            return;
        }

        if (getContext() != null) {
            conmenu.add(index, OPEN, 0, getString(R.string.open));
            conmenu.add(index, DELETE, 0, getString(R.string.delete));
            conmenu.add(index, SHARE, 0, getString(R.string.share));
        }
    }

}
