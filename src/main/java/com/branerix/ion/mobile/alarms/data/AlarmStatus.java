/*
 * Seven alarm lifecycle states. UNKNOWN is what parseStatus returns for any text it does not
 * recognize.
 */
package com.branerix.ion.mobile.alarms.data;

public enum AlarmStatus {
    INITIAL, ACTIVE, STOPPED, COMPLETED, EXPIRED, CANCELED, UNKNOWN
}
