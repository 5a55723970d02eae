/*
 * Maps AlarmStatus ordinals to codes 1 through 4 for EXPIRED, CANCELED, COMPLETED and STOPPED. The
 * array is sized by values().length, so each status has a slot, and any other status keeps the
 * default 0.
 */
package com.branerix.ion.mobile.alarms;

import com.branerix.ion.mobile.alarms.data.AlarmStatus;

public final class TerminalStatusSwitchMap {

	public static final int[] STATUS_INDEX;

	// Explicit static initialization block
	static {
		
		STATUS_INDEX = new int[AlarmStatus.values().length];

		// EXPIRED
        STATUS_INDEX[AlarmStatus.EXPIRED.ordinal()] = 1;
        // CANCELED
        STATUS_INDEX[AlarmStatus.CANCELED.ordinal()] = 2;
        // COMPLETED
        STATUS_INDEX[AlarmStatus.COMPLETED.ordinal()] = 3;
        // STOPPED
        STATUS_INDEX[AlarmStatus.STOPPED.ordinal()] = 4;
    }
}
