/*
 * A spinner-styled TextView that opens a dialog of checkbox rows for choosing several strings from
 * items, then shows a summary of the choice. Checked state lives only in the row checkboxes and is
 * read back by getCheckedItems through each row's tag. populateItems rebuilds every row whenever
 * the search text changes. Save stores the checked list in selectedItems, whose setter wraps it
 * read-only and refreshes the label via updateText. Cancel hides the keyboard and cancels through
 * SearchCancelListener.
 */
package com.branerix.ion.mobile.alarms.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PorterDuff
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.SearchView
import android.widget.TextView
import com.branerix.ion.mobile.alarms.R
import java.util.Collections

@SuppressLint("AppCompatCustomView")
class MultiSelectSpinner(context: Context, attrs: AttributeSet) : TextView(context, attrs) {
  init {
    setBackgroundResource(R.drawable.abc_spinner_mtrl_am_alpha)
    // Tints the spinner background with the primary label colour.
    background.setColorFilter(
        ContextCompat.getColor(context, R.color.flow_primary_label),
        PorterDuff.Mode.SRC_ATOP)

    setOnClickListener { buildDialog(context).show() }
  }

  /**
   * Candidate strings; duplicates collapse into one row when shown.
   */
  var items: List<String> = mutableListOf()

  var selectedItems: List<String> = Collections.emptyList()
    set(value) {
      // The setter is not run for the initial empty list, so the label stays as the layout sets it
      // until the first assignment.
      field = Collections.unmodifiableList(value)
      updateText()
    }

  private fun buildDialog(context: Context): AlertDialog {
    val inflater = LayoutInflater.from(context)

    val view = inflater.inflate(R.layout.ui_mss_dialog, null)
    val container: LinearLayout = view.findViewById(R.id.container)

    populateItems(inflater, container, items, selectedItems)

    val titleView: TextView = view.findViewById(R.id.title)
    // With no tag the title is set to null, which shows as empty text.
    titleView.text = tag?.toString()

    val searchView: SearchView = view.findViewById(R.id.search_view)
    // The title is hidden while the search field is expanded and shown again when it closes.
    searchView.setOnSearchClickListener(SearchOpenListener(titleView))
    searchView.setOnCloseListener(SearchCloseListener(titleView))
    searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
      override fun onQueryTextChange(newText: String): Boolean {
        // Reads the checks before the rows are rebuilt, since rebuilding discards the old
        // checkboxes.
        val checkedItems = getCheckedItems(container)
        val filteredItems = mutableListOf<String>()

        // Keep items matching the query as well as those already checked
        items.forEach {
          // Case-insensitive substring match, e.g. query "ar" keeps "Mars" and "ARC". Checked
          // items stay even when they don't match, so filtering never drops a selection before
          // Save.
          if (it.contains(newText, true) || checkedItems.contains(it)) {
            filteredItems.add(it)
          }
        }

        populateItems(inflater, container, filteredItems, checkedItems)
        // Returning true marks the change as handled.
        return true
      }

      override fun onQueryTextSubmit(query: String): Boolean {
        // Returning false leaves submit to SearchView's default handling.
        return false
      }

    })

    val builder = AlertDialog.Builder(context, R.style.DialogTheme).apply {
      setView(view)
      setCancelable(true)

      setPositiveButton(R.string.save) { di, _ ->
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as
            InputMethodManager
        // The keyboard is hidden before the dialog is dismissed.
        imm.hideSoftInputFromWindow(searchView.windowToken, 0)

        // Only rows currently shown are read, but the filter keeps every checked item, so no
        // selection is lost.
        selectedItems = getCheckedItems(container)
        di.dismiss()
      }

      setNegativeButton(android.R.string.cancel, SearchCancelListener(context, searchView))
    }
    return builder.create()
  }

  private fun getCheckedItems(layout: LinearLayout): List<String> {
    val items = mutableListOf<String>()
    (0 until layout.childCount).forEach { position ->
      val row = layout.getChildAt(position)
      // Nullable, so rows without the checkbox are skipped.
      val cb: CheckBox? = row.findViewById(R.id.cbChecked)
      if (cb?.isChecked == true) {
        // The tag holds the item string set in addItemRow.
        items.add(row.tag.toString())
      }
    }
    return items
  }

  private fun updateText() {
    // With none selected it shows a placeholder; with one, that item; with three it formats the
    // first item and 2, the count of the others.
    if (selectedItems.isEmpty()) {
      setText(R.string.ui_mss_empty_text)
    } else if (selectedItems.count() == 1) {
      text = selectedItems[0]
    } else {
      val format: String = context.getString(R.string.ui_mss_text)
      text = String.format(format, selectedItems[0], selectedItems.count() - 1)
    }
  }

  private fun addItemRow(inflater: LayoutInflater, layout: LinearLayout, item: String,
      isChecked: Boolean) {
    // Passing the parent with attach false gives the row LinearLayout params; addView at the end
    // attaches it.
    val row = inflater.inflate(R.layout.ui_mss_checked_dropdown_item, layout, false) as ViewGroup
    row.tag = item

    val tvText = row.findViewById<TextView>(R.id.tvText)
    tvText.text = item
    tvText.setOnClickListener(ItemCheckClickListener)

    val cbChecked = row.findViewById<CheckBox>(R.id.cbChecked)
    cbChecked.isChecked = isChecked

    layout.addView(row)
  }

  private fun populateItems(inflater: LayoutInflater, layout: LinearLayout,
      items: List<String>, checked: List<String>) {
    // Clears the old rows so each rebuild starts empty.
    layout.removeAllViews()

    // distinct stops duplicate items from making rows with the same tag.
    items.distinct().forEach { item ->
      addItemRow(inflater, layout, item, checked.contains(item))
    }
  }
}
