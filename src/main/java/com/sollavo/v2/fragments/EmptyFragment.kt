/*
 * A placeholder fragment that inflates a fixed layout and, once attached, shows the generic
 * content error message. It fetches, searches, refreshes and retries nothing, and it offers no
 * scrollable list, so the host gets no data or scroll target from it.
 */
package com.sollavo.v2.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.sollavo.core.models.PageModel
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel
import com.sollavo.core.utils.LocaleUtils
import com.bralevio.v2.rc.R

class EmptyFragment: BaseFragment() {
    override val drawerItemType = PageModel.Type.TEST

    override fun onViewCreate(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_empty, parent, false)
    }
    /**
     * The isAdded guard skips the message when the fragment is no longer attached to its host, so
     * the error is shown only while it is on screen.
     */
    override fun setupCreatedView(view: View?, savedInstanceState: Bundle?) {
        if (isAdded) {
            showErrorMessage(LocaleUtils.getInstance().getString(R.string.generic_content_error_message))
        }
    }
    override fun notifiedModelFetched(notificationName: String?, model: Any?) {
    }

    override fun notifiedModelFetchFailed(notificationName: String?, error: Throwable?) {
    }

    override fun searchProcessing(query: String?) {
    }

    override fun refreshPage(show: ShowModel?, song: SongModel?, isLive: Boolean) {
    }

    /**
     * Returning null tells the caller there is no list to scroll or attach behaviour to.
     */
    override fun getScrollView(): RecyclerView? {
        return null
    }

    override fun setParentSearchView(view: SearchView?) {
    }

    override fun retryMainModelRequest() {
    }

    /**
     * The fixed name is reported for analytics whenever this placeholder is shown.
     */
    override fun analyticsEventName(): String {
        return "empty-fragment"
    }
}
