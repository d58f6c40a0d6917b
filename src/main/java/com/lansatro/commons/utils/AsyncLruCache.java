package com.lansatro.commons.utils;

import android.content.Intent;
import android.util.Log;
import android.util.LruCache;

import com.google.common.base.Supplier;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * An LRU cache that never blocks: a miss returns createStub(key) at once and loads
 * createValue(key) in the background. When a load finishes, either the event from the factory is
 * posted on the default EventBus or a local broadcast with the given action is sent; neither
 * carries the key, so listeners simply ask again.
 */
public abstract class AsyncLruCache<K, V> {
    private static final String TAG = "AsyncLruCache";

    private final LruCache<K, V> mCache;
    /**
     * Keys being loaded, each with the token of its load. remove/evict drop the token, so a load
     * that was running at that time does not put its (possibly stale) value into the cache.
     */
    private final Map<K, Object> mLoading = new HashMap<>();
    /**
     * One worker per cache, so loads run one at a time. It stops after a while without work.
     */
    private final ThreadPoolExecutor mExecutor;

    @Nullable
    private final Supplier<?> mEventFactory;
    @Nullable
    private final String mBroadcastAction;

    /**
     * @param eventFactory builds the event posted after each load
     * @param capacity     maximum number of entries
     */
    public AsyncLruCache(@Nonnull Supplier<?> eventFactory, int capacity) {
        this(capacity, eventFactory, null);
    }

    /**
     * @param capacity        maximum number of entries
     * @param broadcastAction action of the local broadcast sent after each load
     */
    public AsyncLruCache(int capacity, @Nonnull String broadcastAction) {
        this(capacity, null, broadcastAction);
    }

    private AsyncLruCache(int capacity, @Nullable Supplier<?> eventFactory, @Nullable String broadcastAction) {
        mCache = new LruCache<>(capacity);
        mEventFactory = eventFactory;
        mBroadcastAction = broadcastAction;
        mExecutor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        mExecutor.allowCoreThreadTimeOut(true);
    }

    /**
     * Returned by get while the value for key is not loaded yet.
     */
    public abstract V createStub(K key);

    /**
     * Loads the value for key; runs on the background thread. A null result or a
     * RuntimeException caches the stub instead.
     */
    public abstract V createValue(K key);

    /**
     * The cached value, or the stub while the value is being loaded. A key already being loaded
     * is not loaded a second time.
     */
    public V get(@Nonnull K key) {
        final Object token;
        synchronized (this) {
            V value = mCache.get(key);
            if (value != null) {
                return value;
            }
            if (mLoading.containsKey(key)) {
                token = null;
            } else {
                token = new Object();
                mLoading.put(key, token);
            }
        }
        if (token != null) {
            mExecutor.execute(() -> load(key, token));
        }
        return createStub(key);
    }

    private void load(@Nonnull K key, @Nonnull Object token) {
        V value = null;
        try {
            value = createValue(key);
        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot create a value for " + key, e);
        }
        if (value == null) {
            value = createStub(key);
        }
        synchronized (this) {
            if (mLoading.get(key) != token) {
                // removed or evicted while loading
                return;
            }
            mLoading.remove(key);
            if (value != null) {
                mCache.put(key, value);
            }
        }
        notifyLoaded();
    }

    private void notifyLoaded() {
        if (mEventFactory != null) {
            EventBus.getDefault().post(mEventFactory.get());
        } else if (mBroadcastAction != null && StaticContextHolder.mCtx != null) {
            LocalBroadcastManager.getInstance(StaticContextHolder.mCtx).sendBroadcast(new Intent(mBroadcastAction));
        }
    }

    /**
     * Drops the value for key, and the result of a load of key still running; the next get loads
     * it again.
     */
    public synchronized void remove(@Nonnull K key) {
        mCache.remove(key);
        mLoading.remove(key);
    }

    /**
     * Same as remove.
     */
    public void evict(@Nonnull K key) {
        remove(key);
    }

    /**
     * Drops every value and the results of all loads still running.
     */
    public synchronized void evictAll() {
        mCache.evictAll();
        mLoading.clear();
    }

    /**
     * A copy of the cached entries, ordered from least to most recently used. Keys still being
     * loaded are not included.
     */
    @Nonnull
    public Map<K, V> snapshot() {
        return mCache.snapshot();
    }
}
