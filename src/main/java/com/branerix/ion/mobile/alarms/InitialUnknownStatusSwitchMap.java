/*
 * Maps AlarmStatus ordinals to small codes, INITIAL to 1 and UNKNOWN to 2, while every other
 * status keeps Java's default 0.
 */
package com.branerix.ion.mobile.alarms;

import com.branerix.ion.mobile.alarms.data.AlarmStatus;

public final class InitialUnknownStatusSwitchMap {

	public static final int[] STATUS_INDEX;

	// Explicit static initialization block
	static {
		
		STATUS_INDEX = new int[AlarmStatus.values().length];

		// INITIAL
        STATUS_INDEX[AlarmStatus.INITIAL.ordinal()] = 1;
        // UNKNOWN
        STATUS_INDEX[AlarmStatus.UNKNOWN.ordinal()] = 2;
    }
}
