/*
 * A dialog fragment that shows a grid of background thumbnails and lets the user pick one, import
 * a photo, draw a new one, or switch to a solid color. It acts as the view for a presenter. The
 * lifecycle callbacks forward to mPresenter, which supplies the list items and calls back through
 * onBgCreated, onBgSelected, updateUI, toggleProgress and the toast methods. A selection is
 * announced on the EventBus as a BgSelectedEvent. A local "bg_thumb_loaded" broadcast, received
 * only while the fragment is resumed, refreshes the grid and hides the progress bar. Results from
 * the picker and drawing screens come back through onActivityResult, keyed by request code.
 */
package ru.prinoto.stickman.features.background.chooser;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nonnull;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.editor2.images.TimestampSignature;
import ru.prinoto.stickman.features.background.BgAnimatorActivity2;
import ru.prinoto.stickman.units.BackgroundData;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.utils.IntentConnections;

public class BgChooserFragment extends DialogFragment implements Contract.View {

    private static final String TAG = "BgChooserFragment";

    /**
     * Request codes for startActivityForResult. The two pick codes differ only in the boolean
     * later passed to onImagePicked. DRAW_IMG serves both drawing a new background and editing an
     * existing one.
     */
    private static final int PICK_IMG_SAFE = 1;
    private static final int PICK_IMG_UNSAFE = 2;
    private static final int DRAW_IMG = 4;

    public BgPresenter mPresenter = new BgPresenter();
    private final BackgroundsAdapter mAdapter = new BackgroundsAdapter();

    /**
     * Thumbnail edge in pixels. It sets each cell's size and is also the divisor that onPreDraw
     * uses to work out how many columns fit.
     */
    private static int THUMB_SIZE = ScrProps.scale(90);

    private GridLayoutManager mGridLayoutManager;

    /**
     * The grid starts with this column count until the first pre-draw pass measures the real
     * width.
     */
    private int mColumnNum = 3;
    private ProgressBar mEmptyView;

    @Override
    public void onResume() {
        super.onResume();
        mPresenter.onResume(this);
        // The receiver is registered here and unregistered in onPause, so a "bg_thumb_loaded"
        // broadcast sent while the fragment is paused is never seen.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(mThumbLoadedReceiver,
                new IntentFilter("bg_thumb_loaded"));
    }

    @Override
    public void onPause() {
        super.onPause();
        mPresenter.onPause();
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(mThumbLoadedReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPresenter.onDestroy();
    }

    /**
     * Refreshes every cell and hides the progress bar whenever a thumbnail-loaded broadcast
     * arrives, including the ones this fragment sends itself.
     */
    private BroadcastReceiver mThumbLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mAdapter.notifyDataSetChanged();
            mEmptyView.setVisibility(View.GONE);
        }
    };

    private static final int STORAGE_REQUEST = 1;

    private ProgressDialog mProgressDialog;

    /**
     * The flag is encoded in the request code, and onActivityResult decodes it back into a
     * boolean. A plain tap on the pick button passes true and a long press passes false.
     */
    private void pickFromPhotos(boolean safer) {
        Analytics.event("bg", "make_own", "");
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        EnvUtils.startActivityForResultSafely(this, intent, safer ? PICK_IMG_SAFE : PICK_IMG_UNSAFE);
    }

    /**
     * Builds the long-press menu for a single background key. The four constants double as menu
     * item ids and are matched in the click switch.
     */
    private class ContextMenuListener implements View.OnCreateContextMenuListener {
        private final int EDIT = 0;
        private final int DELETE = 1;
        private final int SHARE = 2;
        private final int INFO = 3;

        String mBgString;

        ContextMenuListener(String bg) {
            mBgString = bg;
        }

        /**
         * Copies the user-made background file into the external util folder, renamed to ownName +
         * ".atb". It then shows a toast naming that folder and offers the copy to other apps
         * through the FileProvider with a zip MIME type. If the copy throws, no toast or share
         * happens.
         */
        private void doShare(@Nonnull String bg) throws IOException {
            File src = new File(BackgroundData.makePathToUsermade(bg));
            final String ownName = Scene.extractOwnName(bg);
            File dst = new File(StickmanApp.EXTERNAL_UTIL, ownName + ".atb");

            FileUtils.copyFile(src, dst, true);

            File f = new File(StickmanApp.EXTERNAL_UTIL);
            // Only the folder and its parent are shown. For a directory /a/b/c, the toast reads
            // "b/c".
            String fullPath = f.getParentFile().getName() + '/' + f.getName();

            UIUtils.niceToast(String.format(getString(R.string.bg_copied_to), fullPath), UIUtils.TOAST_KIND.INFO);

            Uri fileUri = FileProvider.getUriForFile(requireContext(), "com.lansatro.animation2.fileprovider", dst);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            shareIntent.setType("application/zip");
            startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share)));
        }

        private void edit(@Nonnull String bg) {
            // The editor result returns with DRAW_IMG, just like a freshly drawn background, and
            // goes to onUserDrawn.
            Intent intent = IntentConnections.editBackground(requireActivity(), Scene.extractOwnName(bg), BackgroundData.makePathToUsermade(bg));
            startActivityForResult(intent, DRAW_IMG);
        }

        private void share(@Nonnull String bg) {
            // Without the storage permission, a request is started and nothing is shared. Once the
            // permission is granted, perform() only shows a toast, so the user has to pick Share
            // again.
            if (wasPermissionGranted()) {
                try {
                    doShare(bg);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                                        ContextMenu.ContextMenuInfo menuInfo) {

            // Only user-made and pack backgrounds get a menu. For any other type, the method
            // returns with the menu left empty.
            boolean usermade = BackgroundData.getBgType(mBgString) == BackgroundData.BG_TYPE.BG_USER_MADE;
            boolean imported = BackgroundData.getBgType(mBgString) == BackgroundData.BG_TYPE.BG_PACK;

            if (!(usermade || imported)) {
                return;
            }

            boolean changeable = false;
            try {
                // Edit is offered only for a user-made archive that has no .jpg entry. If reading
                // the archive fails, changeable stays false and Edit is hidden.
                changeable = usermade && ZipUtils.findWithExtension(BackgroundData.makePathToUsermade(mBgString), ".jpg").isEmpty();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (changeable) {
                menu.add(Menu.NONE, EDIT, Menu.NONE, R.string.edit);
            }
            // User-made backgrounds get Delete and Share. Pack backgrounds get Info instead.
            if (usermade) {
                menu.add(Menu.NONE, DELETE, Menu.NONE, R.string.delete);
                menu.add(Menu.NONE, SHARE, Menu.NONE, R.string.share);
            } else {
                menu.add(Menu.NONE, INFO, Menu.NONE, R.string.info);
            }

            MenuItem.OnMenuItemClickListener listener = menuItem -> {
                switch (menuItem.getItemId()) {
                    case EDIT:
                        edit(mBgString);
                        break;
                    case DELETE:
                        mPresenter.delete(mBgString);
                        break;
                    case SHARE:
                        share(mBgString);
                        break;
                    case INFO:
                        mPresenter.info(mBgString);
                        break;
                }
                return true;
            };

            // One shared listener is attached to every item that was added, and it dispatches on
            // the item id.
            for (int i = 0, n = menu.size(); i < n; i++)
                menu.getItem(i).setOnMenuItemClickListener(listener);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates with no parent, so the layout root's own layout params are not applied here.
        return inflater.inflate(R.layout.bg_chooser_fragment, null);
    }

    /**
     * Posts to the default EventBus. BgAnimatorActivity2 defines the event type this is delivered
     * as.
     */
    private static void selectedBgBroadcast(String bg) {
        EventBus.getDefault().post(new BgAnimatorActivity2.BgSelectedEvent(bg));
    }

    @Override
    public void onBgCreated(String bg) {
        // Refreshes the grid first so the new thumbnail appears, then announces the new background
        // as the selection.
        LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(new Intent("bg_thumb_loaded"));
        selectedBgBroadcast(bg);
    }

    @Override
    public void onBgSelected(String bgName) {
        selectedBgBroadcast(bgName);
        // Uses the application instance rather than the activity, so sending does not depend on
        // the fragment still being attached.
        LocalBroadcastManager.getInstance(StickmanApp.sInstance).sendBroadcast(new Intent("bg_thumb_loaded"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result, a missing intent or a missing data URI is ignored for every request
        // code, DRAW_IMG included.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        switch (requestCode) {
            case PICK_IMG_SAFE:
                mPresenter.onImagePicked(data.getData(), true);
                break;
            case PICK_IMG_UNSAFE:
                mPresenter.onImagePicked(data.getData(), false);
                break;
            case DRAW_IMG:
                mPresenter.onUserDrawn(data);
                break;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        mEmptyView = view.findViewById(R.id.bg_chooser_progress);
        mEmptyView.setVisibility(View.GONE);

        // The RecyclerView is built in code and placed inside the rv_cont container to fill it.
        RecyclerView recyclerView = new RecyclerView(requireActivity());
        mGridLayoutManager = new GridLayoutManager(getActivity(), mColumnNum);
        recyclerView.setLayoutManager(mGridLayoutManager);
        recyclerView.setAdapter(mAdapter);

        FrameLayout cont = view.findViewById(R.id.rv_cont);
        cont.addView(recyclerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // layout not complete yet so get the width & num of columns
        view.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        // If the width is 1000 and THUMB_SIZE is 90, this gives 11 columns with 10
                        // px left over, so 5 px of padding goes on each side to center the grid.
                        mColumnNum = view.getWidth() / THUMB_SIZE;
                        int rest = view.getWidth() % THUMB_SIZE;
                        int pad = rest / 2;
                        cont.setPadding(pad, 0, pad, 0);
                        // Math.max keeps at least one span when the view is narrower than a single
                        // thumbnail, because integer division would give 0 there.
                        mGridLayoutManager.setSpanCount(Math.max(mColumnNum, 1));
                        mAdapter.notifyDataSetChanged();
                        // The listener removes itself so the layout runs only once. Returning
                        // false skips the current frame, so the next one draws with the new span
                        // count.
                        view.getViewTreeObserver().removeOnPreDrawListener(this);
                        return false;
                    }
                });

        // The title is set only on tablets, which matches onCreateDialog hiding the title bar on
        // every other device.
        if (getDialog() != null && EnvUtils.isTablet()) {
            getDialog().setTitle(R.string.choose_bg);
        }

        view.findViewById(R.id.bg_draw).setOnClickListener(v -> {
            Intent i = IntentConnections.drawNewBackground(requireActivity());
            startActivityForResult(i, DRAW_IMG);
        });

        final Button choose = view.findViewById(R.id.bg_pick);

        choose.setOnClickListener(v -> pickFromPhotos(true));

        choose.setOnLongClickListener(v -> {
            pickFromPhotos(false);
            return true;
        });

        // The cast requires the host activity to be a BgAnimatorActivity2. The chooser closes once
        // the color picker is requested.
        view.findViewById(R.id.bg_solid).setOnClickListener(view1 -> {
            ((BgAnimatorActivity2) requireActivity()).pickSolidColor();
            BgChooserFragment.this.dismiss();
        });
    }

    class BackgroundsAdapter extends RecyclerView.Adapter<BackgroundsAdapter.ViewHolder> {

        public String getItem(int position) {
            return mPresenter.getItem(position);
        }

        @NotNull
        @Override
        public BackgroundsAdapter.ViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
            ImageView imageView = new ImageView(getActivity());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ViewHolder vh = new ViewHolder(imageView);
            vh.mThumb = imageView;
            return vh;
        }

        @Override
        public void onBindViewHolder(@NotNull BackgroundsAdapter.ViewHolder holder, int position) {
            // Items come straight from the presenter by position, so the adapter keeps no list of
            // its own.
            String bgKey = getItem(position);

            // The signature is the background's timestamp, so a changed timestamp gives a new
            // cache key and forces Glide to reload instead of reusing a stale cached image.
            Glide.with(requireContext())
                    .load("bg:" + bgKey)
                    .apply(new RequestOptions()
                            // reload BG if it was updated
                            .signature(new TimestampSignature(BackgroundData.getTimestamp(bgKey))))
                    .transition(DrawableTransitionOptions.withCrossFade(100))
                    .into(holder.mThumb);

            // Each cell is a fixed THUMB_SIZE square with 5 px margins, set through an instance
            // initializer on an anonymous subclass of the layout params.
            holder.mThumb.setLayoutParams(new ViewGroup.MarginLayoutParams(THUMB_SIZE, THUMB_SIZE) {{
                setMargins(5, 5, 5, 5);
            }});
            holder.mThumb.setOnClickListener(view -> {
                mPresenter.onBgClicked(bgKey);
            });

            // Only user-made and pack backgrounds get the long-press menu, which matches the type
            // check inside ContextMenuListener.
            if (BackgroundData.getBgType(bgKey) == BackgroundData.BG_TYPE.BG_USER_MADE || BackgroundData.getBgType(bgKey) == BackgroundData.BG_TYPE.BG_PACK) {
                holder.mThumb.setOnCreateContextMenuListener(new ContextMenuListener(bgKey));
            }
        }

        @Override
        public int getItemCount() {
            return mPresenter.size();
        }

        /**
         * Does the same work as the thumbnail receiver, but triggered by the presenter through
         * updateUI.
         */
        void update() {
            BgChooserFragment.this.mAdapter.notifyDataSetChanged();
            BgChooserFragment.this.mEmptyView.setVisibility(View.GONE);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView mThumb;

            public ViewHolder(View v) {
                super(v);
            }
        }
    }


    @Override
    public void onSuccess(String message) {
        Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError(String error) {
        Toast.makeText(requireActivity(), error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void toggleProgress(boolean visible) {
        // Does nothing once the fragment is detached, since both showing and dismissing the dialog
        // need an activity.
        if (getActivity() == null) {
            return;
        }
        if (visible) {
            // At most one progress dialog is kept. A second request to show it is ignored while
            // one is already on screen.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                return;
            }

            mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.preparing));
            return;
        }

        if (visible) {
            return;
        }
        // Hiding is a no-op when no dialog was ever shown or it is already gone.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void updateUI() {
        mAdapter.update();
    }

    @Override
    public void showBgInfo(String bgName) {
        Toast.makeText(getActivity(), requireContext().getString(R.string.author) + " " + bgName, Toast.LENGTH_LONG).show();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (!EnvUtils.isTablet())
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touching outside the dialog does not close it, so the user has to pick something or use
        // back.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * The method body is empty, so nothing is written to outState for this fragment.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NotNull String[] permissions, @NotNull int[] grantResults) {
        // Hands the result to EasyPermissions. On a grant for STORAGE_REQUEST, it calls the method
        // annotated with that code, which is perform().
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Returns true at once when the write permission is already held. Otherwise it starts the
     * system request and returns false, so the caller never waits for the answer.
     */
    private boolean wasPermissionGranted() {
        if (EasyPermissions.hasPermissions(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return true;
        }

        // Do not have permissions, request them now
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST);

        return false;
    }

    @AfterPermissionGranted(STORAGE_REQUEST)
    public void perform() {
        // Only confirms the grant to the user. It does not resume the share that triggered the
        // request.
        Toast.makeText(getActivity(), "Permission granted", Toast.LENGTH_SHORT).show();
    }
}
