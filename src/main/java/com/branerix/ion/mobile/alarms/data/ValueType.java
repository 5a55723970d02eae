/*
 * Seven kinds of value. ValueTypeSwitchMap numbers them in its own order.
 */
package com.branerix.ion.mobile.alarms.data;

public enum ValueType {
    STRING, INTEGER, DECIMAL, BOOLEAN, DATETIME, DATE, DURATION
}
