/*
 * Connects lifecycle dispatch to one BillingClientLifecycle, fixed at construction; callMethods
 * does nothing when onAny is true, and any event besides creation or destruction is ignored.
 */
package ru.prinoto.stickman.billing.core;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.MethodCallsLogger;

import com.example.subs3.billingv3.core.BillingClientLifecycle;

public class BillingClientLifecycle_LifecycleAdapter {
    public final BillingClientLifecycle mReceiver;

    public BillingClientLifecycle_LifecycleAdapter(BillingClientLifecycle receiver) {
        this.mReceiver = receiver;
    }

    // Forwards ON_CREATE / ON_DESTROY to the receiver, asking the logger (if any) whether the call is allowed.
    public final void callMethods(Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (!onAny) {
            Lifecycle.Event createEvent = Lifecycle.Event.ON_CREATE;
            BillingClientLifecycle receiver = this.mReceiver;
            if (event == createEvent) {
                // A null logger always lets the call through; otherwise approveCall with the method's name
                // decides. The return keeps ON_CREATE from reaching the destroy check.
                if (!hasLogger || logger.approveCall("create", 1)) {
                    receiver.create();
                    return;
                }
            }
            if (event == Lifecycle.Event.ON_DESTROY && (!hasLogger || logger.approveCall("destroy", 1))) {
                receiver.destroy();
            }
        }
    }
}
