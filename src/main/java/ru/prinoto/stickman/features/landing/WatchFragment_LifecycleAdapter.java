package ru.prinoto.stickman.features.landing;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/**
 * ADAPTER CLASS FOR ANDROIDX.LIFECYCLE. DO NOT EDIT.
 */
public class WatchFragment_LifecycleAdapter implements GeneratedAdapter {

    final WatchFragment mReceiver;

    WatchFragment_LifecycleAdapter(WatchFragment receiver) {
        this.mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event,
            boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_RESUME) {
            if (!hasLogger || logger.approveCall("startAnimation", 1)) {
                mReceiver.startAnimation();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_PAUSE) {
            if (!hasLogger || logger.approveCall("stopAnimation", 1)) {
                mReceiver.stopAnimation();
            }
            return;
        }
    }
}
