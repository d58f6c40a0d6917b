/*
 * Shows the panel's frame model as a list of bitmaps. The count and every bind read the panel's
 * frameModel directly, so the panel must call a notify method after changing frames or current.
 * Taps go to the panel's callback when one is set.
 */
package adapters;

import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import ru.prinoto.stickman.editor2.bonepaper.ui.BonePaperFramesPanel;

/**
 * The frames panel's list: one thumb a frame, the current one on a lighter ground; a tap picks a
 * frame.
 */
public class FrameAdapter extends RecyclerView.Adapter<FrameAdapter.Holder> {

    private final BonePaperFramesPanel mPanel;

    public FrameAdapter(BonePaperFramesPanel panel, int kind) {
        mPanel = panel;
    }

    public static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;

        Holder(ImageView image) {
            super(image);
            this.image = image;
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView image = new ImageView(parent.getContext());
        // Each row is full width and 56 dp high, with 4 dp of padding and the bitmap scaled to fit
        // inside.
        int side = BonePaperFramesPanel.dpToPx(mPanel, 56);
        image.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, side));
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int pad = BonePaperFramesPanel.dpToPx(mPanel, 4);
        image.setPadding(pad, pad, pad, pad);
        return new Holder(image);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.image.setImageBitmap(mPanel.frameModel.frames.get(position));
        // Masking with 0x40ffffff keeps the text colour's RGB and cuts its alpha to at most 0x40.
        // An opaque text colour therefore gives a faint tint of about a quarter opacity.
        holder.image.setBackgroundColor(position == mPanel.frameModel.current ? mPanel.textColor & 0x40ffffff : 0);
        holder.image.setOnClickListener(v -> {
            if (mPanel.panelCallback != null) {
                // getAdapterPosition is read at tap time, so the index is right even if rows moved
                // since binding.
                mPanel.panelCallback.onFrameSelected(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        // No frame model means an empty list rather than a crash.
        return mPanel.frameModel == null ? 0 : mPanel.frameModel.frames.size();
    }
}
