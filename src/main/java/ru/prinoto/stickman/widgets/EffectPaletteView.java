/*
 * Vertical panel with one tappable label for each effect mode and, below it, a three-column grid
 * of six colour swatches followed by an add button. Mode clicks go to EffectPaletteClickListener
 * with the fx type and tag 0, swatch clicks with the slot index and tag 1, and the add button to
 * ClickAction with 9. updateState is the one place that turns effect, disabled and selectedFill
 * into visuals by rebuilding every background, so it must run after any of these change. The grid
 * is shown only for effect types 2 and 4, and its colours come from FxType.getPalette for the
 * current type.
 */
package ru.prinoto.stickman.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansatro.animation2.R;
import utils.DimenUtils;
import listeners.ClickAction;
import ru.prinoto.stickman.units.FxType;

/**
 * A panel with effects. The effect modes are listed vertically,
 * below them a grid of color swatches.
 */
public class EffectPaletteView extends LinearLayout {

    /**
     * Type codes compared with effect.type; their order sets the order of the labels. Any code
     * without a case in the constructor's label switch reaches the default branch, and the
     * constructor throws.
     */
    public static final int[] FX_TYPES = new int[]{1, 2, 3, 4};

    public SelectionListener callback;
    /**
     * Indexed in step with FX_TYPES, so updateState can pair each label with its type code.
     */
    public final TextView[] modeViews = new TextView[FX_TYPES.length];
    public final GridLayout swatchGrid;
    /**
     * Fixed at six; both the constructor and updateState loop exactly six times over these arrays.
     */
    public final FrameLayout[] swatchFrames = new FrameLayout[6];
    public final View[] swatchViews = new View[6];
    public final FrameLayout addButton;

    public FxType effect = FxType.DEFAULT;
    /**
     * Dims the panel and blocks clicks, but only after updateState runs; assigning the field alone
     * changes nothing on screen.
     */
    public boolean disabled = false;
    /**
     * Background colour of the selected mode label; setSelectedFill applies it right away.
     */
    public int selectedFill = Color.WHITE;

    public EffectPaletteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout modeLayout = new LinearLayout(context);
        modeLayout.setOrientation(VERTICAL);
        final int pad6 = DimenUtils.dpToPx(6);
        modeLayout.setPadding(pad6, 0, pad6, 0);

        for (int i = 0; i < FX_TYPES.length; ++i) {
            final int fxType = FX_TYPES[i];
            TextView mode = new TextView(context);
            final int labelRes = switch (fxType) {
                case 1 -> R.string.fx_none;
                case 2 -> R.string.fx_fade;
                case 3 -> R.string.fx_bw;
                case 4 -> R.string.fx_tint;
                default -> throw null;
            };
            mode.setText(context.getString(labelRes));
            mode.setGravity(Gravity.CENTER);
            mode.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            mode.setMinHeight(DimenUtils.dpToPx(34));
            LinearLayout.LayoutParams modeLp = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // Only labels after the first get a top margin, so the spacing falls between labels
            // and not above the first one.
            if (i > 0) {
                modeLp.topMargin = DimenUtils.dpToPx(5);
            }
            mode.setOnClickListener(new EffectPaletteClickListener(this, fxType, 0));
            modeViews[i] = mode;
            modeLayout.addView(mode, modeLp);
        }
        addView(modeLayout, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        swatchGrid = new GridLayout(context);
        swatchGrid.setColumnCount(3);
        LinearLayout.LayoutParams swatchLp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        swatchLp.topMargin = DimenUtils.dpToPx(10);
        swatchLp.gravity = Gravity.CENTER_HORIZONTAL;

        final int swatchSize = DimenUtils.dpToPx(28);
        final int swatchInner = DimenUtils.dpToPx(22);
        final int swatchMargin = DimenUtils.dpToPx(3);
        // The six swatches fill two rows of three, so the add button added afterwards starts a
        // third row alone.
        for (int i = 0; i < 6; i++) {
            FrameLayout frame = new FrameLayout(context);
            View swatch = new View(context);
            FrameLayout.LayoutParams innerLp = new FrameLayout.LayoutParams(
                    swatchInner, swatchInner, Gravity.CENTER);
            frame.addView(swatch, innerLp);

            final int slot = i;
            frame.setOnClickListener(new EffectPaletteClickListener(this, slot, 1));

            GridLayout.LayoutParams cellLp = new GridLayout.LayoutParams();
            cellLp.width = swatchSize;
            cellLp.height = swatchSize;
            cellLp.setMargins(swatchMargin, swatchMargin, swatchMargin, swatchMargin);
            swatchFrames[i] = frame;
            swatchViews[i] = swatch;
            swatchGrid.addView(frame, cellLp);
        }

        addButton = new FrameLayout(context);
        TextView plus = new TextView(context);
        plus.setText("+");
        plus.setTextColor(Color.argb(0xB4, 0xFF, 0xFF, 0xFF));
        plus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        plus.setTypeface(Typeface.DEFAULT_BOLD);
        plus.setGravity(Gravity.CENTER);
        GradientDrawable plusBg = new GradientDrawable();
        plusBg.setShape(GradientDrawable.OVAL);
        plusBg.setColor(Color.TRANSPARENT);
        // Math.max keeps the ring at least 1px where 1.5dp is less than a pixel; for example,
        // density 0.5 gives 0.75, which becomes 1.
        plusBg.setStroke((int) Math.max(1, DimenUtils.dpToPxFloat(1.5f)), Color.argb(0x5A, 0xFF, 0xFF, 0xFF));
        plus.setBackground(plusBg);
        addButton.addView(plus, new FrameLayout.LayoutParams(swatchInner, swatchInner, Gravity.CENTER));
        addButton.setOnClickListener(new ClickAction(this, 9));
        GridLayout.LayoutParams plusLp = new GridLayout.LayoutParams();
        plusLp.width = swatchSize;
        plusLp.height = swatchSize;
        plusLp.setMargins(swatchMargin, swatchMargin, swatchMargin, swatchMargin);
        swatchGrid.addView(addButton, plusLp);

        addView(swatchGrid, swatchLp);
        // Gives the labels their first backgrounds and sets grid visibility for the default effect
        // before first display.
        updateState();
    }

    public void setCallback(SelectionListener callback) {
        this.callback = callback;
    }

    public void setSelectedFill(int color) {
        this.selectedFill = color;
        updateState();
    }

    public final void updateState() {
        // A disabled panel is drawn at 40% opacity and its controls are disabled.
        final float alpha = disabled ? 0.4f : 1f;
        for (int i = 0; i < FX_TYPES.length; i++) {
            final int fxType = FX_TYPES[i];
            final boolean selected = effect.type == fxType;
            TextView mode = modeViews[i];
            mode.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            mode.setTextColor(selected ? Color.BLACK : Color.WHITE);
            mode.setEnabled(!disabled);
            mode.setAlpha(alpha);
            // A fresh drawable is built for every label on each call, so changing one label's
            // colour cannot affect another.
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.RECTANGLE);
            bg.setCornerRadius(DimenUtils.dpToPx(8));
            // The selected mode gets selectedFill with bold black text; the others get a faint
            // translucent white fill with white text.
            bg.setColor(selected ? selectedFill : Color.argb(23, 255, 255, 255));
            mode.setBackground(bg);
        }

        // Swatches are only shown for the fade and tint effects
        final boolean hasSwatches = effect.type == 2
                || effect.type == 4;
        swatchGrid.setVisibility(hasSwatches ? VISIBLE : GONE);
        if (!hasSwatches) {
            return;
        }

        // When the palette has fewer than six entries, the remaining swatches get 0 and show as
        // opaque black.
        int[] palette = FxType.getPalette(effect.type);
        int currentColor = effect.getColor();
        for (int i = 0; i < 6; i++) {
            final int color = i < palette.length ? palette[i] : 0;
            // Alpha is masked off, so a swatch matches only when getColor returns the same 24-bit
            // RGB value.
            final int colorRgb = color & 0xFFFFFF;
            // A custom colour leaves every swatch unselected, even when its RGB equals a palette
            // entry.
            final boolean selected = !effect.isCustomColor() && currentColor == colorRgb;
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            // Forces full opacity whatever alpha the palette entry had.
            circle.setColor(0xFF000000 | colorRgb);
            if (selected) {
                // The selected swatch gets a white ring 2.5dp wide, at least 2px; the others get a
                // 1dp ring in faint translucent white.
                circle.setStroke((int) Math.max(2, DimenUtils.dpToPxFloat(2.5f)), Color.WHITE);
            } else {
                circle.setStroke(Math.max(1, DimenUtils.dpToPx(1)), Color.argb(60, 255, 255, 255));
            }
            swatchViews[i].setBackground(circle);
            swatchFrames[i].setEnabled(!disabled);
            swatchFrames[i].setAlpha(alpha);
        }
        // The add button is dimmed and disabled with the swatches, but only while the grid is
        // shown, since the early return skips it otherwise.
        addButton.setEnabled(!disabled);
        addButton.setAlpha(alpha);
    }
}
