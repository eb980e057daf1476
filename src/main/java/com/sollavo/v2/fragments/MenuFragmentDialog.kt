package com.sollavo.v2.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.bralevio.v2.rc.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Bottom sheet listing the visible items of a Menu (icon, title, a check mark on checked items);
 * a tap reports the item to the listener.
 */
class MenuFragmentDialog : BottomSheetDialogFragment() {
    fun interface OnOptionSelectedListener {
        fun BottomOptionItemSelected(item: MenuItem)
    }

    private var menu: Menu? = null
    private var listener: OnOptionSelectedListener? = null

    fun attachMenu(menu: Menu) {
        this.menu = menu
    }

    fun attachListener(listener: OnOptionSelectedListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val list = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        // Menu and listener do not survive recreation: the sheet then closes itself.
        val menu = menu ?: return list.also { dismissAllowingStateLoss() }
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            if (!item.isVisible) continue
            val row = inflater.inflate(R.layout.menu_dialog_item, list, false) as TextView
            row.text = if (item.isChecked) "${item.title}  ✓" else item.title
            row.setCompoundDrawablesRelativeWithIntrinsicBounds(item.icon, null, null, null)
            row.setOnClickListener { listener?.BottomOptionItemSelected(item) }
            list.addView(row)
        }
        return list
    }
}
