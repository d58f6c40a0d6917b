package rk;

import nu.ZoomListener;

/**
 * The zoom listener a zoom bar installs on the canvas; the canvas reaches the bar through owner.
 */
public class ZoomListenerAdapter implements ZoomListener {

    public final Object owner;

    public ZoomListenerAdapter(Object owner) {
        this.owner = owner;
    }
}
