package styles;

import android.graphics.Color;

import com.lansatro.animation2.R;

import boarding.IntroAction;
import coordination.HintCoordinator;
import presenter.PresenterOptions;
import preview.Playback;
import ru.prinoto.stickman.units.Scene;

/**
 * Puts a style on the intro's preview.
 */
public class StyleApplier {

    /**
     * The debug buttons that pick each of Style.ALL.
     */
    public static final int[] BUTTON_IDS = {
            R.id.boarding_style_0, R.id.boarding_style_1, R.id.boarding_style_2, R.id.boarding_style_3,
            R.id.boarding_style_4, R.id.boarding_style_5, R.id.boarding_style_6, R.id.boarding_style_7,
            R.id.boarding_style_8, R.id.boarding_style_9, R.id.boarding_style_10, R.id.boarding_style_11
    };

    /**
     * Sets the style on the options the playback draws with, and on the hints when they use other
     * options, then runs onApplied. Without a playback or scene there is nothing to style.
     */
    public static void apply(Style style, HintCoordinator hints, Scene scene, Playback playback, IntroAction onApplied) {
        if (playback == null || scene == null) {
            return;
        }
        set(playback.presenter.options, style);
        if (hints.options != null && hints.options != playback.presenter.options) {
            set(hints.options, style);
        }
        onApplied.run();
    }

    private static void set(PresenterOptions options, Style style) {
        options.backgroundColor = Color.parseColor(style.background);
        options.lineColor = style.lineColor;
        options.lineWidth = style.lineWidth;
        options.jointSize = style.jointSize;
    }
}
