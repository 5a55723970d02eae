/*
 * Declares the three swipe visibility states that SwipeVisibilitySwitchMap numbers.
 */
package com.branerix.ion.mobile.alarms.adapter;

public enum SwipeVisibility {
    GONE,
    LEFT_VISIBLE,
    RIGHT_VISIBLE
}
