/*
 * Adapter that lists font names (kind 1) or background archive names (any other kind), sorted.
 * Each row is a rounded TextView chip coloured by whether its name is in the wizard's chosen set.
 * A tap toggles the name in that set, rebinds the row and asks the wizard to update its counters.
 */
package wizard;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lansatro.commons.utils.Fonts;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import files.FileFilters;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.features.packcreator.PackWizard;

/**
 * A list of the pack wizard: 1 the fonts, 0 the installed backgrounds, by name. A tap adds the
 * name to the pack or takes it out again; names in the pack are shown blue.
 */
public class ListMapper extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final ArrayList<String> items = new ArrayList<>();

    private final PackWizard mWizard;
    private final int mKind;

    public ListMapper(PackWizard wizard, int kind) {
        mWizard = wizard;
        mKind = kind;
        reload();
    }

    /**
     * Rebuilds the list from its source each call, so a repeat call adds no duplicates.
     */
    public void reload() {
        items.clear();
        if (mKind == 1) {
            items.addAll(Fonts.getAvailableFonts());
        } else {
            File[] files = new File(StickmanApp.backgroundsDir).listFiles(new FileFilters(4));
            // listFiles returns null when the directory cannot be listed, which leaves the list
            // empty.
            if (files != null) {
                for (File file : files) {
                    // Every ".zip" in the name is removed, so "sea.zip" becomes "sea".
                    items.add(file.getName().replace(".zip", ""));
                }
            }
        }
        Collections.sort(items);
        notifyDataSetChanged();
    }

    /**
     * Returns the wizard's own set, so the toggles change the wizard's state directly.
     */
    private Set<String> chosen() {
        return mKind == 1 ? mWizard.fontNames : mWizard.backgroundNames;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView chip = new TextView(parent.getContext());
        float density = parent.getResources().getDisplayMetrics().density;
        // 8 dp of padding, with half of that as the margin.
        int pad = Math.round(8 * density);
        chip.setPadding(pad, pad, pad, pad);
        chip.setTextColor(Color.WHITE);
        chip.setTextSize(14);
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(pad / 2, pad / 2, pad / 2, pad / 2);
        chip.setLayoutParams(lp);
        return new RecyclerView.ViewHolder(chip) {
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        String name = items.get(position);
        TextView chip = (TextView) holder.itemView;
        chip.setText(name);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(8 * chip.getResources().getDisplayMetrics().density);
        bg.setColor(chosen().contains(name) ? PackWizard.BLUE : PackWizard.DARK_GRAY);
        chip.setBackground(bg);
        chip.setOnClickListener(v -> {
            Set<String> chosen = chosen();
            // remove returns false when the name was absent, so one tap adds it and the next
            // removes it.
            if (!chosen.remove(name)) {
                chosen.add(name);
            }
            // The holder's current position is used because the row may have moved since it was
            // bound.
            notifyItemChanged(holder.getAdapterPosition());
            mWizard.updateCounters();
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
