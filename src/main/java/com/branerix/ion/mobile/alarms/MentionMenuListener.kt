/*
 * Handles a mention pick by swapping the typed "@" for the chosen attribute name in brackets.
 */
package com.branerix.ion.mobile.alarms

import android.support.v7.widget.PopupMenu
import android.view.MenuItem
import android.widget.EditText

/**
 * Replaces the typed "@" at [atPosition] with the chosen attribute name in brackets.
 */
class MentionMenuListener(val text: EditText, val atPosition: Int) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        // For example, with "@" at 5, "Temp @" becomes "Temp [flow] " and the cursor lands after
        // the space.
        text.text.delete(atPosition, atPosition + 1)

        val tag = "[${item.title}] "
        text.text.insert(atPosition, tag)
        text.setSelection(atPosition + tag.length)
        return true
    }
}
