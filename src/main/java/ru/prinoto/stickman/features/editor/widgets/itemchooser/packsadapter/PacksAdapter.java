/*
 * Fills a RecyclerView with pack tiles, taking the list, item count and all actions from the
 * PacksAdapterPresenter it gets from the chooser presenter. The presenter calls back through the
 * PacksAdapterContract.View methods to refresh the list or show messages. The entries "~userpack"
 * and "~download" get a fixed label and icon and no context menu. Every other pack loads its
 * thumbnail through Glide with a "pack:" model, takes its label and colour from Manifest, and gets
 * a long-press menu for delete, info and share. Sharing copies the pack file into
 * StickmanApp.EXTERNAL_UTIL and opens a system chooser with a FileProvider URI.
 */
package ru.prinoto.stickman.features.editor.widgets.itemchooser.packsadapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.common.base.Optional;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.UIUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import pub.devrel.easypermissions.EasyPermissions;

import ru.prinoto.stickman.ExternalPack;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.features.editor.widgets.itemchooser.ItemChooserContract;
import ru.prinoto.stickman.units.manifest.Manifest;
import ru.prinoto.stickman.units.manifest.pack.Pack;
import ru.prinoto.stickman.units.manifest.pack.PackMeta;

public class PacksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements PacksAdapterContract.View {

    /**
     * The view fields are filled in onCreateViewHolder after construction, so they are null until
     * that method has run.
     */
    private static class PackPosterHolder extends RecyclerView.ViewHolder {
        ImageView mThumb;
        TextView mText;

        PackPosterHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Builds the long-press menu for one pack and reads its PackMeta again each time the menu
     * opens.
     */
    private class PacksContextMenuListener implements View.OnCreateContextMenuListener {

        /**
         * Item ids, compared against getItemId() in the shared click listener below.
         */
        final int INFO = 1;
        final int DELETE = 2;
        final int SHARE = 3;

        String mPackName;

        PacksContextMenuListener(String packName) {
            mPackName = packName;
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

            PackMeta meta = null;
            try {
                meta = mPacksPresenter.getMeta(mPackName);
            } catch (IOException e) {
                e.printStackTrace();
                // When the meta can't be read, no items are added, so the menu opens empty.
                return;
            }

            // The lambda needs an effectively final variable, and meta is assigned twice, so it
            // doesn't qualify.
            final PackMeta finalMeta = meta;

            menu.add(0, DELETE, 0, R.string.delete);
            menu.add(1, INFO, 0, R.string.info);

            // Sharing is offered only when the pack file can be found
            if (canSourcePackFile(meta)) {
                menu.add(2, SHARE, 0, R.string.share);
            }

            // A single listener serves every item and dispatches on the item id.
            MenuItem.OnMenuItemClickListener clickLis = item -> {
                if (item.getItemId() == DELETE) {
                    mPacksPresenter.onDeletePackRequested(finalMeta);
                } else if (item.getItemId() == INFO) {
                    mPacksPresenter.onPackInfoRequested(finalMeta);
                }  else if (item.getItemId() == SHARE) {
                    share(finalMeta);
                }
                return true;
            };

            // Attaches the listener to each added item, including SHARE when it is present.
            final int s = menu.size();
            for (int i = 0; i < s; ++i) {
                menu.getItem(i).setOnMenuItemClickListener(clickLis);
            }
        }
    }

    /**
     * Returns false for a null meta, and otherwise only when ExternalPack finds a file for the
     * pack's system name.
     */
    private boolean canSourcePackFile(PackMeta meta) {
        return meta != null
                && ExternalPack.getPackFile(meta.mSysName).isPresent();
    }

    /**
     * Copies the pack to EXTERNAL_UTIL/<name>.atp and returns false only when ExternalPack has no
     * source file for the name. FileProvider.getUriForFile throws IllegalArgumentException if the
     * authority or the target folder isn't declared for that provider.
     */
    private boolean doShare(String name) throws IOException {
        File shareTo = new File(StickmanApp.EXTERNAL_UTIL, name + ".atp");
        shareTo.createNewFile();

        Optional<File> fromFile = ExternalPack.getPackFile(name);
        if (!fromFile.isPresent()) {
            return false;
        }

        FileUtils.copyFile(fromFile.get(), shareTo, true);

        Uri contentUri = FileProvider.getUriForFile(mCtx, "com.lansatro.animation2.fileprovider", shareTo);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, contentUri);
        // The pack travels as a zip archive.
        intent.setType("application/zip");
        mCtx.startActivity(Intent.createChooser(intent, mCtx.getResources().getText(R.string.share)));
        return true;
    }

    private void share(PackMeta meta) {
        // Both a missing meta and a missing write-storage permission lead to the same "No
        // permissions" toast, and nothing is copied.
        if (meta == null || !EasyPermissions.hasPermissions(mCtx, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            UIUtils.niceToast("No permissions", UIUtils.TOAST_KIND.ERROR);
            return;
        }

        try {
            if (doShare(meta.mSysName)) {
                File util = new File(StickmanApp.EXTERNAL_UTIL);
                // Shows only the last two path parts: for a folder ending in ".../A/B" the toast
                // gets "A/B".
                String relPath = util.getParentFile().getName() + "/" + util.getName();
                UIUtils.niceToast(String.format(mCtx.getString(R.string.pack_copied_to), relPath), UIUtils.TOAST_KIND.INFO);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(mCtx, R.string.error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An Activity is needed because it inflates views, drives Glide and starts the share chooser.
     */
    private Activity mCtx;
    private PacksAdapterPresenter mPacksPresenter;

    /**
     * The adapter and the item chooser share the same pack presenter.
     */
    public PacksAdapter(Activity ctx, ItemChooserContract.Presenter presenter) {
        mPacksPresenter = presenter.getPacksPresenter();
        mCtx = ctx;
    }

    @Override
    public int getItemCount() {
        // The count includes the "~userpack" entry that the presenter appends.
        return mPacksPresenter.size();
    }

    @Override
    public void notifyDataChanged() {
        // Rebinds every item, because the presenter replaces its whole list.
        notifyDataSetChanged();
    }

    /**
     * Holders are recycled, so each branch sets the text, colour, menu listener and image again.
     * In the special branches, Glide is cleared first so a pending pack thumbnail can't overwrite
     * the fixed icon.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holderArg, int position) {
        String packName = mPacksPresenter.get(position);
        PackPosterHolder holder = (PackPosterHolder) holderArg;

        if ("~userpack".equals(packName)) {
            holder.mText.setText(mCtx.getText(R.string.custom_pack));
            holder.mText.setTextColor(Color.BLACK);
            holder.itemView.setOnCreateContextMenuListener(null);
            Glide.with(mCtx).clear(holder.mThumb);
            holder.mThumb.setImageResource(R.drawable.test_share);
        } else if ("~download".equals(packName)) {
            holder.mText.setText(mCtx.getText(R.string.download_packs));
            holder.mText.setTextColor(Color.BLACK);
            holder.itemView.setOnCreateContextMenuListener(null);
            Glide.with(mCtx).clear(holder.mThumb);
            holder.mThumb.setImageResource(R.drawable.download_pack);
        } else {
            Glide.with(mCtx)
                    .load("pack:" + packName)
                    .transition(DrawableTransitionOptions.withCrossFade(100))
                    .into(holder.mThumb);

            Pack p = Manifest.getInstance().getPack(packName);
            if (p == null) {
                // Returns before the label, colour, menu listener and click listener are set for
                // this holder.
                return;
            }
            // Locked packs get a red label.
            holder.mText.setTextColor(p.isLocked() ? Color.RED : Color.BLACK);
            holder.mText.setText(p.translatePackName());
            holder.itemView.setOnCreateContextMenuListener(new PacksContextMenuListener(packName));
        }

        // Clicks go through the presenter to the item chooser, which receives the raw name,
        // including the "~" entries.
        holder.itemView.setOnClickListener(v ->  mPacksPresenter.onPackClicked(packName));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The view is inflated without a parent, so the margin params set below become the item's
        // root layout params: 5 scaled pixels on the left, right and bottom.
        View view = LayoutInflater.from(mCtx).inflate(R.layout.pack_chooser_elem, null);
        PackPosterHolder holder = new PackPosterHolder(view);

        holder.mThumb = view.findViewById(R.id.pack_chooser_elem_thumb);
        holder.mText = view.findViewById(R.id.pack_chooser_elem_text);

        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(ScrProps.scale(5), 0, ScrProps.scale(5), ScrProps.scale(5));
        holder.itemView.setLayoutParams(lp);

        return holder;
    }

    @Override
    public void onError() {
        UIUtils.niceToast(R.string.error, UIUtils.TOAST_KIND.ERROR);
    }

    @Override
    public void onPackDeleted(String name, int version) {
        // The string resource is expected to hold a string and an integer placeholder, filled here
        // with the name and the version.
        UIUtils.niceToast(
                String.format(Locale.getDefault(), mCtx.getString(R.string.deleted_pack_msg), name, version),
                UIUtils.TOAST_KIND.SUCCESS);
        notifyDataChanged();
    }

    @Override
    public void showPackInfo(String info) {
        Toast.makeText(mCtx, info, Toast.LENGTH_SHORT).show();
    }
}
