/*
 * Lets a list card be swiped left or right to uncover side buttons, while never letting the item
 * be swiped away. While the finger moves, onChildDraw shifts the card by changing its margins and
 * puts a touch listener on the list that remembers the latest offset. When the finger lifts, that
 * listener decides whether a side menu stays open, and convertToAbsoluteDirection stops the swipe
 * from finishing. Three listeners then run in a chain: the opener, then one that waits for the
 * next press, then one that closes the menu on release. swipeState and touchEnded are the state
 * they share.
 */
package com.branerix.ion.mobile.alarms.adapter

import android.annotation.SuppressLint
import android.graphics.Canvas
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.branerix.ion.mobile.alarms.R
import com.branerix.ion.mobile.alarms.ViewIds

class SwipeCallback : ItemTouchHelper.Callback() {

    /**
     * Set by the opener listener on UP or CANCEL. While a menu is open it stays true, so
     * convertToAbsoluteDirection keeps turning swipes off. The closer listener clears it.
     */
    private var touchEnded: Boolean = false
    /**
     * Names the side menu that is held open. GONE means the card just follows the finger.
     */
    private var swipeState = SwipeVisibility.GONE

    /**
     * Turns taps on and off for the vCard of each child attached right now, so cards cannot be
     * tapped while a menu is open.
     */
    private fun setChildrenClickable(recyclerView: RecyclerView, clickable: Boolean) {
        for (i in 0 until recyclerView.childCount) {
            recyclerView.getChildAt(i).findViewById<View>(ViewIds.vCard).isClickable = clickable
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setDownTouchListener(canvas: Canvas, recyclerView: RecyclerView,
                                     viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float,
                                     actionState: Int, isCurrentlyActive: Boolean) {

        // Replaces whatever listener the list had. Returning false still lets the list and
        // ItemTouchHelper handle the event.
        recyclerView.setOnTouchListener(object: View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    setUpTouchListener(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                }
                return false
            }
        })
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setSwipeTouchListener(canvas: Canvas, recyclerView: RecyclerView,
                                      viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float,
                                      actionState: Int, isCurrentlyActive: Boolean) {

        // For example, if smReuse is 200 px wide, the card must be dragged past 150 px before the
        // left menu stays open.
        val swipeRatio = 0.75f

        val view = viewHolder.itemView
        val leftThreshold = swipeRatio * (view.findViewById<LinearLayout>(ViewIds.smReuse)).width

        // The right-hand menu is smDelete when it is visible, and smStop otherwise.
        val rightLayout = if (view.findViewById<LinearLayout>(ViewIds.smDelete).visibility == View.VISIBLE) {
            view.findViewById<LinearLayout>(ViewIds.smDelete)
        } else {
            view.findViewById<LinearLayout>(ViewIds.smStop)
        }

        val rightThreshold = -swipeRatio * rightLayout.width

        val swipeOpener: View.OnTouchListener = object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {

                touchEnded = event.action == MotionEvent.ACTION_CANCEL || event.action == MotionEvent.ACTION_UP

                if (touchEnded) {
                    // dX is the offset from the last drawn frame. For example, with a 200 px right
                    // menu the threshold is -150, so dX = -160 opens the right menu. A dX between
                    // the two thresholds leaves the state as it was.
                    if (dX < rightThreshold) {
                        swipeState = SwipeVisibility.RIGHT_VISIBLE
                    } else if (dX > leftThreshold) {
                        swipeState = SwipeVisibility.LEFT_VISIBLE
                    }

                    // The left menu cannot stay open when the reuse button is hidden.
                    if (swipeState == SwipeVisibility.LEFT_VISIBLE) {
                        val reuseButton = viewHolder.itemView.findViewById<LinearLayout>(ViewIds.smReuse)
                        if (reuseButton.visibility == View.INVISIBLE) {
                            swipeState = SwipeVisibility.GONE
                        }
                    }

                    // Arms the next step: the next press arms the closer, and the release after
                    // that closes the menu.
                    if (swipeState != SwipeVisibility.GONE) {
                        setDownTouchListener(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                        setChildrenClickable(recyclerView, false)
                    }
                }

                return false
            }
        }

        recyclerView.setOnTouchListener(swipeOpener)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setUpTouchListener(canvas: Canvas, recyclerView: RecyclerView,
                                   viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float,
                                   actionState: Int, isCurrentlyActive: Boolean) {

        // The margin is read once, when the closer is armed, and it is the resting margin the card
        // goes back to.
        val margin = recyclerView.context.resources.getDimension(R.dimen.swiped_card_margin).toInt()

        val swipeCloser: View.OnTouchListener = object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_UP) {
                    val card = viewHolder.itemView.findViewById<View>(ViewIds.vCard)
                    val params = card.layoutParams as ViewGroup.MarginLayoutParams
                    params.leftMargin = margin
                    params.rightMargin = margin
                    card.layoutParams = params

                    // Redraws the item with no horizontal shift, so the restored margins alone set
                    // where it sits.
                    super@SwipeCallback.onChildDraw(canvas, recyclerView, viewHolder,
                            0f, dY, actionState, isCurrentlyActive)

                    // Leaves the list with no swipe logic until the next swipe frame puts the
                    // opener back.
                    recyclerView.setOnTouchListener(NoOpTouchListener)
                    setChildrenClickable(recyclerView, true)
                    touchEnded = false
                    swipeState = SwipeVisibility.GONE
                }
                return false
            }
        }

        recyclerView.setOnTouchListener(swipeCloser)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        return false
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val dragFlags = 0
        val swipeFlags = ItemTouchHelper.RIGHT or ItemTouchHelper.LEFT
        return makeMovementFlags(dragFlags, swipeFlags)
    }

    // Returning no direction keeps the card from being swiped away while a side menu stays open.
    override fun convertToAbsoluteDirection(flags: Int, layoutDirection: Int): Int {
        // On the first check after a release, touchEnded stays true only if a menu opened. So a
        // closed card returns 0 just once, and an open one keeps returning 0.
        if (touchEnded) {
            touchEnded = swipeState != SwipeVisibility.GONE
            return 0
        }
        return super.convertToAbsoluteDirection(flags, layoutDirection)
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }

    override fun onChildDraw(canvas: Canvas, recyclerView: RecyclerView,
                             viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float,
                             actionState: Int, isCurrentlyActive: Boolean) {

        var newDX = dX

        // Only swipe frames change the margins. Every other action state goes straight to the
        // superclass.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            var offset = 0f

            when (swipeState) {
                SwipeVisibility.GONE -> {
                    offset = recyclerView.context.resources.getDimension(R.dimen.swiped_card_margin)
                    // Put back on every frame, so the opener always holds the newest dX when the
                    // finger lifts.
                    setSwipeTouchListener(canvas, recyclerView, viewHolder, newDX, dY, actionState, isCurrentlyActive)
                }
                SwipeVisibility.LEFT_VISIBLE -> {
                    val reuseView = viewHolder.itemView.findViewById<LinearLayout>(ViewIds.smReuse)
                    // Keeps the open left menu at least fully shown. If the reuse width is 200, a
                    // drag back to dX = 120 still draws the card at 200.
                    newDX = Math.max(newDX, reuseView.width.toFloat())
                }
                SwipeVisibility.RIGHT_VISIBLE -> {
                    val view = viewHolder.itemView
                    val rightLayout = when (view.findViewById<LinearLayout>(ViewIds.smDelete).visibility) {
                        View.VISIBLE -> view.findViewById<LinearLayout>(ViewIds.smDelete)
                        else -> view.findViewById<LinearLayout>(ViewIds.smStop)
                    }

                    // Mirrors the left case: dX cannot rise above minus the right menu's width.
                    newDX = Math.min(newDX, -rightLayout.width.toFloat())
                }
            }

            val card = viewHolder.itemView.findViewById<View>(ViewIds.vCard)
            val params = card.layoutParams as ViewGroup.MarginLayoutParams
            // offset is the resting margin only while closed. With a 16 px margin and dX = 40, the
            // margins become left 56 and right -24, so the card slides right. While a menu is open
            // the offset is 0.
            params.leftMargin = (offset + newDX).toInt()
            params.rightMargin = (offset - newDX).toInt()
            card.layoutParams = params
        }

        // dX is passed as 0, so ItemTouchHelper never moves the item itself. All motion comes from
        // the margins.
        super.onChildDraw(canvas, recyclerView, viewHolder, 0f, dY, actionState, isCurrentlyActive)
    }

    /**
     * Handles no events and lets every touch pass through. It replaces the closer once a menu is
     * shut.
     */
    private object NoOpTouchListener : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            return false
        }
    }
}
