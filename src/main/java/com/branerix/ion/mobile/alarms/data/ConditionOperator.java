/*
 * Twelve comparison operators a condition can use. getConditionIcon gives each one an icon and a
 * label.
 */
package com.branerix.ion.mobile.alarms.data;

public enum ConditionOperator {
    EQUALS, SMALLER, LARGER, SMALLEREQUALS, LARGEREQUALS, NOTEQUALS, CONTAINS, STARTSWITH, ENDSWITH,
    INSET, INRANGE, OUTRANGE,
}
