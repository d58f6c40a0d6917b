package com.lansatro.commons.utils;

import android.content.Context;

/**
 * Application-wide Context for the static helpers. The Application sets it in onCreate; until then
 * it is null.
 */
public class StaticContextHolder {
    public static Context mCtx;
}
