package styleable;

import com.lansatro.animation2.R;

public class Styleables {

    public static final int[] EASING_CURVE_VIEW = R.styleable.EasingCurveView;
}
