/*
 * Supplies three separately cached Matrix instances per thread through a small map keyed by thread
 * name, instead of java.lang.ThreadLocal.
 */
package com.lansatro.commons.utils;

import android.graphics.Matrix;

import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.Map;

public class UIMatrices {
    private static DumbThreadLocal<Matrix> sMatrixRef = new DumbThreadLocal<>(() -> new Matrix());

    private static DumbThreadLocal<Matrix> sMatrixToInvertRef = new DumbThreadLocal<>(() -> new Matrix());

    private static DumbThreadLocal<Matrix> sOpsMatrixRef = new DumbThreadLocal<>(() -> new Matrix());

    public static Matrix matrix() {
        return sMatrixRef.get();
    }

    public static Matrix matrixToInvert() {
        return sMatrixToInvertRef.get();
    }

    public static Matrix ops() {
        return sOpsMatrixRef.get();
    }

    // Per-thread instances, keyed by the current thread's name.
    private static class DumbThreadLocal<T> {
        /**
         * Threads sharing a name share one instance, and entries are never removed when a thread
         * ends.
         */
        Map<String, T> map = new HashMap<>();
        IProvider<T> provider;

        public DumbThreadLocal(IProvider<T> provider) {
            this.provider = provider;
        }

        private String threadName() {
            String s = Thread.currentThread().getName();
            // Null or empty names all map to one shared key.
            return Strings.isNullOrEmpty(s) ? "anonThread" : s;
        }

        /**
         * Synchronized because HashMap allows no concurrent modification; the lock covers only the
         * lookup, not later use of the returned object.
         */
        synchronized T get() {
            if (!map.containsKey(threadName())) {
                // The provider runs once per key, on its first request.
                map.put(threadName(), provider.create());
            }
            return map.get(threadName());
        }

        interface IProvider<T> {
            T create();
        }
    }
}
