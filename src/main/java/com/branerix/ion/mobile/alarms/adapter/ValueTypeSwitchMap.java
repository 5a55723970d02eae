/*
 * Lookup table from ValueType ordinals to case numbers 1 to 7. The numbers follow the order
 * written here, not the enum's declaration order.
 */
package com.branerix.ion.mobile.alarms.adapter;

import com.branerix.ion.mobile.alarms.data.ValueType;

final public class ValueTypeSwitchMap {
    public final static int[] mapping = new int[ValueType.values().length];

    static {
        // BOOLEAN is declared fourth in ValueType, so index 3 holds 1, while STRING at index 0
        // ends up holding 3.
        mapping[ValueType.BOOLEAN.ordinal()] = 1;
        mapping[ValueType.INTEGER.ordinal()] = 2;
        mapping[ValueType.STRING.ordinal()] = 3;
        mapping[ValueType.DECIMAL.ordinal()] = 4;
        mapping[ValueType.DATETIME.ordinal()] = 5;
        mapping[ValueType.DATE.ordinal()] = 6;
        mapping[ValueType.DURATION.ordinal()] = 7;
    }
}
