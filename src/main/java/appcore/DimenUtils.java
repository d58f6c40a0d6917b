package appcore;

import com.lansatro.commons.utils.ScrProps;

/**
 * Screen size in pixels, as measured by ScrProps.initialize.
 */
public class DimenUtils {

    public static int screenWidth = ScrProps.screenWidth;
    public static int screenHeight = ScrProps.screenHeight;
}
