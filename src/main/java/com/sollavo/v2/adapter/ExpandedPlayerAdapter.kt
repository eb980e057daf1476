package com.sollavo.v2.adapter

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

/**
 * Pages of the expanded player: the player controls, and the show description when there is one.
 * The pages are inflated by the activity; the listener hears when each is attached.
 */
class ExpandedPlayerAdapter(
    private val listener: ExpandedAdapterViewCreatedListener,
    private vararg val pages: View
) : PagerAdapter() {

    interface ExpandedAdapterViewCreatedListener {
        fun onMiniPLayerCreated()
        fun onDescriptionCreated()
    }

    override fun getCount() = pages.size

    override fun isViewFromObject(view: View, obj: Any) = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = pages[position]
        container.addView(page)
        if (position == 0) listener.onMiniPLayerCreated() else listener.onDescriptionCreated()
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}
