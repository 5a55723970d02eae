package com.branerix.ion.mobile.alarms.adapter;

public final class SwipeVisibilitySwitchMap {
    public final static int[] $SwitchMap$com$infor$ion$mobile$alarms$adapter$SwipeVisibility = new int[SwipeVisibility
            .values().length];
    static {
        // GONE is never assigned, so its entry keeps the int default of 0.
        $SwitchMap$com$infor$ion$mobile$alarms$adapter$SwipeVisibility[SwipeVisibility.LEFT_VISIBLE.ordinal()] = 1;
        $SwitchMap$com$infor$ion$mobile$alarms$adapter$SwipeVisibility[SwipeVisibility.RIGHT_VISIBLE.ordinal()] = 2;
    }
}
