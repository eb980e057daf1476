package com.sollavo.v2.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.v2.rc.R

/**
 * Playback speeds to pick from ("1.5x" entries); the selected one is marked. A tap reports the
 * speed, the pitch (kept natural, 1) and the position.
 */
class SpeedListAdapter2(
    private val items: Array<String>,
    private val selectedPosition: Int,
    private val onSelected: (speed: Float, pitch: Float, position: Int) -> Unit
) : RecyclerView.Adapter<SpeedListAdapter2.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.rowTitle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.player_list_row, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.title.text = items[position]
        holder.itemView.isSelected = position == selectedPosition
        holder.itemView.setOnClickListener {
            onSelected(items[position].removeSuffix("x").toFloat(), 1f, position)
        }
    }
}
