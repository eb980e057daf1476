/*
 * Feeds the expanded player's list adapter from the posts that the shared data store holds or
 * fetches later. setupList takes the player type, registers for post notifications and fills the
 * list at once when posts are already at hand. onModelFetched refills the list whenever new posts
 * arrive. fill keeps the full list in posts but hands the adapter only the entries that suit the
 * type.
 */
package com.sollavo.v2.utils

import android.content.Context
import com.sollavo.core.clients.DataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.PostModel
import com.sollavo.core.models.PostsModel
import com.sollavo.core.utils.Logger
import com.sollavo.v2.adapter.GenericListAdapter
import com.sollavo.v2.view.MiniPlayerView

/**
 * The expanded player's playlist: the station's posts (VIDEOS), the videos for the video player and
 * the episodes (posts with a show) for a show player. The live player has none.
 */
class FullPlayerUtils private constructor() : DataStore.ModelsListener {

    /** The posts last received from the server. */
    var posts: List<PostModel>? = null
        private set
    private var adapter: GenericListAdapter? = null
    private var type: MiniPlayerView.PlayerType? = null

    fun setupList(context: Context, listener: GenericListAdapter.GenericListListener?,
                  type: MiniPlayerView.PlayerType?): GenericListAdapter? {
        // With no player type or with the live player there is no list, and no listener is
        // registered.
        if (type == null || type == MiniPlayerView.PlayerType.LIVEPLAYER) return null
        this.type = type
        val store = SollavoDataStore.getInstance()
        store.registerListener(this, SollavoDataStore.POSTS_NOTIFICATION)
        val list = GenericListAdapter(listener)
        adapter = list
        // When the store returns nothing, the list starts empty and is filled later by
        // onModelFetched.
        store.getPosts(PostsModel.Type.VIDEOS, "null", false)?.let { fill(it.posts) }
        return list
    }

    fun setListener(listener: GenericListAdapter.GenericListListener?) {
        adapter?.listener = listener
    }

    private fun fill(all: List<PostModel>) {
        posts = all
        // Video players keep posts with a clickURL, and other types keep posts with a show. For
        // example, three posts of which one has a show give a post player one item.
        adapter?.items = all.filter {
            if (type == MiniPlayerView.PlayerType.VIDEOPLAYER) it.clickURL != null else it.show != null
        }
    }

    override fun onModelFetched(notificationName: String?, model: Any?) {
        if (model is PostsModel) fill(model.posts)
    }

    override fun onModelFetchFailed(notificationName: String?, error: Throwable?) {
        Logger.logD("FullPlayerUtils: posts not loaded: $error")
    }

    companion object {
        private val instance = FullPlayerUtils()

        @JvmStatic
        fun getInstance() = instance
    }
}
