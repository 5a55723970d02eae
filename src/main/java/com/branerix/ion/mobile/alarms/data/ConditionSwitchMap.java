/*
 * Holds three ordinal-indexed lookup tables, filled once in the static block when the class is
 * first used. mapping numbers all twelve ConditionOperator constants 1 to 12 in the order written
 * here. statusMapping and statusColorMapping number AlarmStatus constants, and each leaves some
 * statuses at the default 0.
 */
package com.branerix.ion.mobile.alarms.data;

public final class ConditionSwitchMap {
    public final static int[] mapping = new int[ConditionOperator.values().length];
    /**
     * Numbers six statuses in declaration order; UNKNOWN stays 0.
     */
    public final static int[] statusMapping;
    /**
     * Numbers only the five statuses that getStatusColor colors green or red, green ones first.
     * INITIAL and UNKNOWN stay 0, matching its grey default.
     */
    public final static int[] statusColorMapping;

    static {
        mapping[ConditionOperator.EQUALS.ordinal()] = 1;
        mapping[ConditionOperator.SMALLER.ordinal()] = 2;
        mapping[ConditionOperator.LARGER.ordinal()] = 3;
        mapping[ConditionOperator.CONTAINS.ordinal()] = 4;
        mapping[ConditionOperator.STARTSWITH.ordinal()] = 5;
        mapping[ConditionOperator.ENDSWITH.ordinal()] = 6;
        mapping[ConditionOperator.NOTEQUALS.ordinal()] = 7;
        mapping[ConditionOperator.LARGEREQUALS.ordinal()] = 8;
        mapping[ConditionOperator.SMALLEREQUALS.ordinal()] = 9;
        mapping[ConditionOperator.INSET.ordinal()] = 10;
        mapping[ConditionOperator.INRANGE.ordinal()] = 11;
        mapping[ConditionOperator.OUTRANGE.ordinal()] = 12;
        // These blank finals are created inside the static block, so each is assigned exactly once
        // during class initialization.
        statusMapping = new int[AlarmStatus.values().length];
        statusMapping[AlarmStatus.INITIAL.ordinal()] = 1;
        statusMapping[AlarmStatus.ACTIVE.ordinal()] = 2;
        statusMapping[AlarmStatus.STOPPED.ordinal()] = 3;
        statusMapping[AlarmStatus.COMPLETED.ordinal()] = 4;
        statusMapping[AlarmStatus.EXPIRED.ordinal()] = 5;
        statusMapping[AlarmStatus.CANCELED.ordinal()] = 6;
        statusColorMapping = new int[AlarmStatus.values().length];
        statusColorMapping[AlarmStatus.ACTIVE.ordinal()] = 1;
        statusColorMapping[AlarmStatus.COMPLETED.ordinal()] = 2;
        statusColorMapping[AlarmStatus.STOPPED.ordinal()] = 3;
        statusColorMapping[AlarmStatus.EXPIRED.ordinal()] = 4;
        statusColorMapping[AlarmStatus.CANCELED.ordinal()] = 5;
    }
}
