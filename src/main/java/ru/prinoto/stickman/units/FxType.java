package ru.prinoto.stickman.units;

/**
 * A visual effect and its colour: type 1 none, 2 fade, 3 black and white, 4 tint. The colour is
 * used by fade and tint only; it is either one of the type's palette colours or a custom one.
 */
public class FxType {

    public static final FxType DEFAULT = new FxType(1, 0x000000, false);

    private static final int[] FADE_PALETTE = new int[]{
            0xFF000000, 0xFFFFFFFF, 0xFF808080, 0xFFE53935, 0xFF1E88E5, 0xFFFDD835};
    private static final int[] TINT_PALETTE = new int[]{
            0xFF704214, 0xFF3F51B5, 0xFF4CAF50, 0xFFE91E63, 0xFFFF9800, 0xFF00BCD4};

    public final int type;
    private final int mColor;
    private final boolean mCustomColor;

    public FxType(int type, int color, boolean customColor) {
        this.type = type;
        mColor = color;
        mCustomColor = customColor;
    }

    /**
     * The colour as 24-bit RGB, without alpha.
     */
    public int getColor() {
        return mColor & 0xFFFFFF;
    }

    public boolean isCustomColor() {
        return mCustomColor;
    }

    /**
     * The preset colours of an effect type; types without colours have none.
     */
    public static int[] getPalette(int type) {
        switch (type) {
            case 2:
                return FADE_PALETTE.clone();
            case 4:
                return TINT_PALETTE.clone();
            default:
                return new int[0];
        }
    }
}
