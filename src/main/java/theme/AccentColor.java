package theme;

import androidx.core.content.ContextCompat;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.StaticContextHolder;

/**
 * The theme's accent colour, for views that colour themselves in code.
 */
public class AccentColor {

    public static final int color = ContextCompat.getColor(StaticContextHolder.mCtx, R.color.bright_orange);
}
