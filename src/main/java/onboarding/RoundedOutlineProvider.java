package onboarding;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Outline of the whole view with corners rounded by the given radius in pixels.
 */
public class RoundedOutlineProvider extends ViewOutlineProvider {

    private final float mRadius;

    public RoundedOutlineProvider(float radius) {
        mRadius = radius;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), mRadius);
    }
}
