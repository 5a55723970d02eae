/*
 * Turns status text into AlarmStatus and maps statuses and condition operators to Android resource
 * ids for display. parseStatus handles raw text, and its result feeds getStatusColor and
 * getStatusStyle, which group states the same way: green for ACTIVE and COMPLETED, red for
 * STOPPED, EXPIRED and CANCELED, grey otherwise. All methods are static, keep no state, and reject
 * a null argument through Intrinsics first.
 */
package com.branerix.ion.mobile.alarms.data;

import com.branerix.ion.mobile.alarms.R;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.Triple;
import kotlin.jvm.internal.Intrinsics;

public final class AlarmStatusHelper {
    /**
     * Returns a color resource id, not a resolved color, so callers still need resources to get
     * the actual color.
     */
    public static final int getStatusColor(AlarmStatus status) {
        Intrinsics.checkParameterIsNotNull(status, "status");
        int colorRes;
        switch (status) {
            case ACTIVE:
            case COMPLETED:
                colorRes = R.color.flow_status_green;
                break;
            case STOPPED:
            case EXPIRED:
            case CANCELED:
                colorRes = R.color.flow_status_red;
                break;
            // INITIAL and UNKNOWN land here, as would any status added later, so a new state shows
            // grey until it gets its own case.
            default:
                colorRes = R.color.flow_status_grey;
                break;
        }
        return colorRes;
    }

    public static final AlarmStatus parseStatus(String status) {
        Intrinsics.checkParameterIsNotNull(status, "status");
        // Matching is exact and case-sensitive: "Started" gives ACTIVE, but "started" falls to
        // UNKNOWN.
        switch (status) {
            case "Started":
                return AlarmStatus.ACTIVE;
            case "Stopped":
                return AlarmStatus.STOPPED;
            case "Stopped_AlertCreated":
                return AlarmStatus.COMPLETED;
            case "Stopped_DefinitionDeactivated":
                return AlarmStatus.CANCELED;
            case "Stopped_LifetimeExpired":
                return AlarmStatus.EXPIRED;
            // Plain "Stopped" and "Stopped_Manual" both become STOPPED, so the two cannot be told
            // apart after parsing.
            case "Stopped_Manual":
                return AlarmStatus.STOPPED;
            case "Initial":
                return AlarmStatus.INITIAL;
            // Any other text gives UNKNOWN rather than an exception.
            default:
                return AlarmStatus.UNKNOWN;
        }
    }

    // returns the icon drawable and the label string of a condition
    public static final Pair<Integer, Integer> getConditionIcon(ConditionOperator condition) {
        Intrinsics.checkParameterIsNotNull(condition, "condition");
        // A raw Pair whose first element callers read as a drawable id and second as a string id.
        // For example, SMALLER gives ic_smaller_new with the smaller label.
        Pair icon;
        switch (condition) {
            case EQUALS:
                icon = new Pair(R.drawable.ic_equals_new, R.string.equals);
                break;
            case SMALLER:
                icon = new Pair(R.drawable.ic_smaller_new, R.string.smaller);
                break;
            case LARGER:
                icon = new Pair(R.drawable.ic_larger_new, R.string.larger);
                break;
            case NOTEQUALS:
                icon = new Pair(R.drawable.ic_not_equals_new, R.string.not_equals);
                break;
            case LARGEREQUALS:
                icon = new Pair(R.drawable.ic_larger_equals_new, R.string.larger_equals);
                break;
            case SMALLEREQUALS:
                icon = new Pair(R.drawable.ic_smaller_equals_new, R.string.smaller_equals);
                break;
            case CONTAINS:
                icon = new Pair(R.drawable.ic_contains_new, R.string.contains);
                break;
            case STARTSWITH:
                icon = new Pair(R.drawable.ic_starts_new, R.string.starts_with);
                break;
            case ENDSWITH:
                icon = new Pair(R.drawable.ic_ends_new, R.string.ends_with);
                break;
            case INSET:
                icon = new Pair(R.drawable.ic_inset_new, R.string.inset);
                break;
            case INRANGE:
                icon = new Pair(R.drawable.ic_in_range, R.string.in_range);
                break;
            case OUTRANGE:
                icon = new Pair(R.drawable.ic_out_range, R.string.out_range);
                break;
            // All twelve ConditionOperator constants have a case, so this throws only if a
            // constant is added to the enum without a branch here.
            default:
                throw new NoWhenBranchMatchedException();
        }
        return icon;
    }

    // returns the background drawable, the label string and the text color of a status
    public static final Triple<Integer, Integer, Integer> getStatusStyle(AlarmStatus status) {
        Intrinsics.checkParameterIsNotNull(status, "status");
        Triple style;
        switch (status) {
            case INITIAL:
                // INITIAL is labelled with the draft string, and it is the only status with black
                // text.
                style = new Triple(R.drawable.bkg_status_grey, R.string.draft, android.R.color.black);
                break;
            case ACTIVE:
                style = new Triple(R.drawable.bkg_status_green, R.string.active, android.R.color.white);
                break;
            case STOPPED:
                style = new Triple(R.drawable.bkg_status_red, R.string.stopped, android.R.color.white);
                break;
            case COMPLETED:
                style = new Triple(R.drawable.bkg_status_green, R.string.completed, android.R.color.white);
                break;
            case EXPIRED:
                style = new Triple(R.drawable.bkg_status_red, R.string.expired, android.R.color.white);
                break;
            case CANCELED:
                style = new Triple(R.drawable.bkg_status_red, R.string.canceled, android.R.color.white);
                break;
            // UNKNOWN, and any status added later, gets the grey background with white text,
            // unlike INITIAL's black text on the same grey.
            default:
                style = new Triple(R.drawable.bkg_status_grey, R.string.unknown, android.R.color.white);
                break;
        }
        return style;
    }
}
