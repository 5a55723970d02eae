/*
 * Runnable with an empty run, for reauthentication that needs no follow-up.
 */
package com.branerix.ion.mobile.alarms

object NoOpRunnable : Runnable {
    override fun run() {

    }
}
