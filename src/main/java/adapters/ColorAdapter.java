/*
 * Builds the list of colour swatches for a strip and draws them. reload() must be called to fill
 * displayedColors and refresh the view. Each bound cell is an oval sized from the strip's width. A
 * tap writes the strip's currentColor, redraws every cell so the ring moves, and posts a
 * ColorEvent on the default EventBus.
 */
package adapters;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import ru.prinoto.stickman.editor2.events.ColorEvent;
import ru.prinoto.stickman.editor2.vector.kurwa.color.KurwaColorStrip;

/**
 * The colour strip's cells: the scene's colours, then the colours the user picked before, then a
 * few basic ones, each once. The strip's current colour is ringed; a tap makes a colour current.
 */
public class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.Holder> {

    /**
     * Fallback colours, appended last; any already present from the scene or the saved picks keep
     * their earlier place.
     */
    private static final int[] BASIC = {
            Color.BLACK, Color.WHITE, Color.GRAY, Color.RED, 0xFFFF6600, 0xFFFFCC00,
            Color.GREEN, 0xFF00AA88, Color.BLUE, 0xFF8800CC, 0xFFFF7AAF, 0xFF8B5A2B
    };

    private final KurwaColorStrip mStrip;

    /**
     * Filled only by reload(); until then it is empty and the strip shows no cells.
     */
    public final List<Integer> displayedColors = new ArrayList<>();

    public ColorAdapter(KurwaColorStrip strip) {
        mStrip = strip;
    }

    public static void reload(ColorAdapter adapter) {
        List<Integer> colors = adapter.displayedColors;
        colors.clear();
        for (Object c : adapter.mStrip.colors) {
            addOnce(colors, (Integer) c);
        }
        // Saved picks are stored as decimal strings of the ARGB int, so the string "-16777216"
        // parses back to opaque black.
        for (String c : adapter.mStrip.preferences.getStringSet("custom_colors", new HashSet<>())) {
            addOnce(colors, Integer.parseInt(c));
        }
        for (int c : BASIC) {
            addOnce(colors, c);
        }
        adapter.notifyDataSetChanged();
    }

    private static void addOnce(List<Integer> colors, Integer color) {
        // Null scene entries and repeats are skipped, so each colour appears once, at its first
        // position.
        if (color != null && !colors.contains(color)) {
            colors.add(color);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        android.view.View cell = new android.view.View(parent.getContext());
        int side = mStrip.stripWidth;
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(side, side);
        // A tenth of the side on every edge, for example 6 px around a 60 px cell.
        int margin = side / 10;
        lp.setMargins(margin, margin, margin, margin);
        cell.setLayoutParams(lp);
        return new Holder(cell);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        int color = displayedColors.get(position);
        GradientDrawable swatch = new GradientDrawable();
        swatch.setShape(GradientDrawable.OVAL);
        swatch.setColor(color);
        boolean current = color == mStrip.currentColor;
        // The current colour gets a thick white ring and the others a thin dark one. At a
        // stripWidth of 60 that is 7 px against 2 px, and never less than 1.
        swatch.setStroke(Math.max(1, mStrip.stripWidth / (current ? 8 : 30)), current ? Color.WHITE : Color.DKGRAY);
        holder.itemView.setBackground(swatch);
        holder.itemView.setOnClickListener(v -> {
            mStrip.currentColor = color;
            // All cells rebind, not just two, because the old ring may be at any position.
            notifyDataSetChanged();
            EventBus.getDefault().post(new ColorEvent(color));
        });
    }

    @Override
    public int getItemCount() {
        return displayedColors.size();
    }

    public static class Holder extends RecyclerView.ViewHolder {
        Holder(android.view.View itemView) {
            super(itemView);
        }
    }
}
