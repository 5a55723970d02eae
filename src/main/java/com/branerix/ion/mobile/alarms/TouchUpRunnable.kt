/*
 * Runnable that sends the ACTION_UP ending the synthetic touch from simulateSwipe, at the same
 * point, with the saved down time and the current uptime as event time.
 */
package com.branerix.ion.mobile.alarms

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View

class TouchUpRunnable(private val savedTime: Long, private val distance: Float, private val view: View) : Runnable {
    override fun run() {
        val upTime = SystemClock.uptimeMillis()

        view.dispatchTouchEvent(MotionEvent.obtain(savedTime, upTime, MotionEvent.ACTION_UP, distance, 0f, 0))
    }
}
