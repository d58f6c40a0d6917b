/*
 * Finishes at once when the session is invalid; otherwise, on the first start, it subscribes to
 * the intro scene load and tracks that subscription until destroy. The load is held in a static
 * field, so every instance of this screen subscribes to the same task.
 */
package ru.prinoto.stickman.features.landing.onboarding;

import android.os.Bundle;

import boarding.IntroHandler;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.internal.observers.ConsumerSingleObserver;

import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.editor2.BaseActivity;

public class OBPracticeMove extends BaseActivity {

    public final CompositeDisposable disposables = new CompositeDisposable();
    public static Single introSingle;
    public boolean started;

    // Loads the intro scene once and shares the cached result.
    public static synchronized Single getIntroSingle() {
        // Synchronized lazy creation means concurrent callers get one shared task, built on the
        // first call only.
        if (introSingle == null) {
            Single sampleGifs =
                    SceneManager.getInstance().mSceneLoader
                            .loadFromPathAsync(StickmanApp.getSaveArchiveName("~intro"))
                            .observeOn(AndroidSchedulers.mainThread());
            // The task is passed through cache() before being stored.
            introSingle = sampleGifs.cache();
        }
        return introSingle;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!StickmanApp.instance.session.isValid()) {
            finish();
            return;
        }
    }

    @Override
    public final void onDestroy() {
        // Disposables are cleared only in onDestroy, so the intro subscription survives stop and
        // restart.
        disposables.clear();
        super.onDestroy();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Guard against re-entry: load the intro only once.
        if (!started && !isFinishing()) {
            // The flag is set before subscribing, so later onStart calls on this instance never
            // subscribe again.
            started = true;
            Single intro = getIntroSingle();
            ConsumerSingleObserver observer = new ConsumerSingleObserver(new IntroHandler(this, 0), new IntroHandler(this, 1));
            intro.subscribe(observer);
            disposables.add(observer);
        }
    }

}
