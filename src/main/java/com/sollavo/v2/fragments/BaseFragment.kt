/*
 * The framework's onCreateView and onViewCreated are routed to onViewCreate and setupCreatedView,
 * so subclasses implement those two instead. The other abstract members are what the hosting
 * activity calls: data-store results and failures, now-playing refreshes, search text, retries,
 * the analytics name and the scrolled list. showErrorMessage writes into whatever view the page
 * currently has.
 */
package com.sollavo.v2.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.v2.rc.R
import com.sollavo.core.models.PageModel
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel

/**
 * A page of TabsBaseActivity. The host forwards data-store news, now-playing refreshes and its
 * search view to it.
 */
abstract class BaseFragment : Fragment() {
    abstract val drawerItemType: PageModel.Type

    abstract fun onViewCreate(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View

    abstract fun setupCreatedView(view: View?, savedInstanceState: Bundle?)

    abstract fun notifiedModelFetched(notificationName: String?, model: Any?)

    abstract fun notifiedModelFetchFailed(notificationName: String?, error: Throwable?)

    abstract fun searchProcessing(query: String?)

    abstract fun refreshPage(show: ShowModel?, song: SongModel?, isLive: Boolean)

    abstract fun getScrollView(): RecyclerView?

    abstract fun setParentSearchView(view: SearchView?)

    abstract fun retryMainModelRequest()

    abstract fun analyticsEventName(): String

    /**
     * The container is passed on, but attaching the view is left to the fragment manager, so
     * onViewCreate should not attach it itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        onViewCreate(inflater, container, savedInstanceState)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupCreatedView(view, savedInstanceState)
    }

    /** Shows message in the page's error text (id error_message). */
    fun showErrorMessage(message: String) {
        // Before the view exists, after it is destroyed, or when the layout has no error_message
        // view, nothing happens. Nothing here hides the message again.
        view?.findViewById<TextView>(R.id.error_message)?.apply {
            text = message
            visibility = View.VISIBLE
        }
    }
}
