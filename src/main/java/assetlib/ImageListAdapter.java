/*
 * Binds the library list for one tab. The activity fills items through setItems, and rows are
 * built as bare views sized from the activity's thumbSize. Each bind sets the row's tag to its
 * position and registers the row for the activity's context menu. That is how a tap outside pick
 * mode reaches the menu for the right entry.
 */
package assetlib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.prinoto.stickman.features.assetslibrary.AssetsLibraryActivity;
import sounds.SoundItem;

/**
 * Thumbnails of the pictures (kind 0) or names of the sounds (kind 1). In pick mode a tap returns
 * the entry to the caller; otherwise it opens the entry's menu.
 */
public class ImageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds ImageItem objects for kind 0 and SoundItem objects otherwise; binding casts by kind.
     */
    public final List<Object> items = new ArrayList<>();

    private final AssetsLibraryActivity mActivity;
    private final int mKind;

    public ImageListAdapter(AssetsLibraryActivity activity, int kind) {
        mActivity = activity;
        mKind = kind;
    }

    public void setItems(List<?> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // Padding is a twentieth of the thumb size but at least 2 px, for example 6 px for 120 px
        // thumbs.
        int pad = Math.max(2, mActivity.thumbSize / 20);
        if (mKind == 0) {
            ImageView image = new ImageView(parent.getContext());
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setLayoutParams(new ViewGroup.LayoutParams(mActivity.thumbSize, mActivity.thumbSize));
            v = image;
        } else {
            TextView text = new TextView(parent.getContext());
            text.setTextColor(Color.WHITE);
            text.setTextSize(16);
            text.setGravity(Gravity.CENTER_VERTICAL);
            // Sound rows are full width and half a thumb high.
            text.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mActivity.thumbSize / 2));
            v = text;
        }
        v.setPadding(pad, pad, pad, pad);
        return new RecyclerView.ViewHolder(v) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View v = holder.itemView;
        Object item = items.get(position);
        // The position tag lets the activity's context-menu code tell which entry was pressed.
        v.setTag(position);
        mActivity.registerForContextMenu(v);
        if (mKind == 0) {
            ImageItem image = (ImageItem) item;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first pass reads only the size, so the full picture is never decoded just to
            // measure it.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(image.file.getAbsolutePath(), opts);
            int sample = 1;
            // The sample doubles while the halved picture would still be at least thumb size. A
            // 1000 px picture with 120 px thumbs stops at 8, giving about 125 px, never below the
            // thumb.
            while (Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= mActivity.thumbSize) {
                sample *= 2;
            }
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            ((ImageView) v).setImageBitmap(BitmapFactory.decodeFile(image.file.getAbsolutePath(), opts));
        } else {
            ((TextView) v).setText(((SoundItem) item).name);
        }
        v.setOnClickListener(view -> {
            if (!mActivity.pickMode) {
                view.showContextMenu();
            } else if (mKind == 0) {
                mActivity.finishWithImage(((LibraryItem) item).id);
            } else {
                // Sounds are returned as "result_sound_id" in the result intent; pictures go
                // through the activity's own finishWithImage.
                Intent result = new Intent();
                result.putExtra("result_sound_id", ((SoundItem) item).id);
                mActivity.setResult(Activity.RESULT_OK, result);
                mActivity.finish();
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
