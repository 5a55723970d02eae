/*
 * Lookup table from each AlarmStatus ordinal to a fixed case number from 1 to 7, in the enum's
 * declaration order.
 */
package com.branerix.ion.mobile.alarms.adapter;

import com.branerix.ion.mobile.alarms.data.AlarmStatus;

final public class StatusSwitchMap {
    /**
     * Sized from values(), so every ordinal is a valid index. A constant added later would read 0
     * until it is numbered below.
     */
    public final static int[] mapping = new int[AlarmStatus.values().length];

    static {
        mapping[AlarmStatus.INITIAL.ordinal()] = 1;
        mapping[AlarmStatus.ACTIVE.ordinal()] = 2;
        mapping[AlarmStatus.STOPPED.ordinal()] = 3;
        mapping[AlarmStatus.COMPLETED.ordinal()] = 4;
        mapping[AlarmStatus.EXPIRED.ordinal()] = 5;
        mapping[AlarmStatus.CANCELED.ordinal()] = 6;
        mapping[AlarmStatus.UNKNOWN.ordinal()] = 7;
    }
}
