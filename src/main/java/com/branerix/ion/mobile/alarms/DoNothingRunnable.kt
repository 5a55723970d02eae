/*
 * Runnable with an empty run, passed where a callback is required.
 */
package com.branerix.ion.mobile.alarms

object DoNothingRunnable : Runnable {
    override fun run() {

    }
}
