/*
 * Callback for launching the purchase activity from a context and for checking whether content is
 * unlocked.
 */
package ru.prinoto.stickman.editor2.connections;

import android.content.Context;

import javax.annotation.Nonnull;

public interface IPurchase {
    void launchPurchaseActivity(@Nonnull Context activity);
    boolean isUnlocked();
}
