/*
 * Maps SwipeVisibility ordinals to case numbers 1 and 2. GONE is never assigned and keeps the
 * array default of 0.
 */
package com.branerix.ion.mobile.alarms.adapter;

public final class SwipeVisibilitySwitchMap {
    public final static int[] mapping = new int[SwipeVisibility
            .values().length];
    static {
        mapping[SwipeVisibility.LEFT_VISIBLE.ordinal()] = 1;
        mapping[SwipeVisibility.RIGHT_VISIBLE.ordinal()] = 2;
    }
}
