package easing;

/**
 * How an auto-tween moves between its two frames. The order is the index of the "easing"
 * attribute of EasingCurveView. IN, OUT and IN_OUT are power curves whose strength sets the
 * power; ELASTIC overshoots and settles with a frequency; SHAKE_X and SHAKE_Y swing around the
 * path with a frequency; CARTWHEEL_CW and CARTWHEEL_CCW turn clockwise or counter-clockwise.
 */
public enum EasingType {
    NO,
    IN,
    OUT,
    IN_OUT,
    ELASTIC,
    SHAKE_X,
    SHAKE_Y,
    CARTWHEEL_CW,
    CARTWHEEL_CCW
}
