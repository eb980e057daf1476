/*
 * Keeps a list of posts and shows each one as a row with its title and summary. The summary line
 * is hidden when a post has none. A tap on a row reaches the listener, if one is set, with the
 * post, the tapped view and the row's current position.
 */
package com.sollavo.v2.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.v2.rc.R
import com.sollavo.core.models.Model
import com.sollavo.core.models.PostModel

/**
 * Rows of posts (title and summary) for the player's playlist sheet; a tap goes to the listener.
 */
class GenericListAdapter(var listener: GenericListListener?) : RecyclerView.Adapter<GenericListAdapter.Holder>() {

    interface GenericListListener {
        fun onItemClick(model: Model?, view: View?, position: Int)
        fun onItemClick(model: Model?, position: Int)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.rowTitle)
        val subtitle: TextView = view.findViewById(R.id.rowSubtitle)
    }

    /**
     * Assigning a new list rebinds every row at once; nothing is diffed, so the old and new lists
     * may share nothing.
     */
    var items: List<PostModel> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.player_list_row, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val post = items[position]
        holder.title.text = post.title
        holder.subtitle.text = post.summary
        // GONE rather than INVISIBLE lets a row with no summary shrink to its title; an empty
        // summary is not null and still takes space.
        holder.subtitle.visibility = if (post.summary == null) View.GONE else View.VISIBLE
        // The position is read when the tap happens, not at bind time, so it stays right if rows
        // have moved since. With a null listener a tap does nothing.
        holder.itemView.setOnClickListener { listener?.onItemClick(post, it, holder.bindingAdapterPosition) }
    }
}
