package com.lansatro.commons.utils;

import javax.annotation.Nullable;

import io.reactivex.Maybe;

/**
 * RxJava helpers.
 */
public class RxUtils {

    /**
     * Maybe.just refuses null, so a null value (e.g. File.list() of a missing dir) becomes an
     * empty Maybe instead.
     */
    public static <T> Maybe<T> maybeOfNullable(@Nullable T value) {
        return value == null ? Maybe.<T>empty() : Maybe.just(value);
    }
}
