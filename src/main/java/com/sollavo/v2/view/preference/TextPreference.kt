package com.sollavo.v2.view.preference

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.bralevio.v2.rc.R

/**
 * A settings row that shows its current value as text at the end of the row.
 */
class TextPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    Preference(context, attrs) {

    private var value: String? = null

    init {
        widgetLayoutResource = R.layout.pref_value_text
    }

    fun setValueText(text: String?) {
        value = text
        notifyChanged()
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        (holder.findViewById(R.id.text_pref_value) as TextView).text = value
    }
}
