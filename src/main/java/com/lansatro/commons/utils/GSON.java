package com.lansatro.commons.utils;

import com.google.gson.Gson;

/**
 * Shared Gson instance; Gson is thread-safe.
 */
public class GSON {
    public static final Gson instance = new Gson();
}
