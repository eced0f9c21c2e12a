/*
 * Renders command buttons as rows, where each outer list entry is one row and its inner list holds
 * that row's buttons. getItemViewType reports the row's button count, onCreateViewHolder inflates
 * the layout made for that count, and onBindViewHolder fills the holder's buttons in order and
 * wires each click to the listener with the matching ButtonItem.
 */
package kusu.chat.escape.sdk.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import kusu.chat.escape.api.data.ButtonItem
import kusu.chat.escape.sdk.R
import kusu.chat.escape.sdk.common.SendCommandListener

internal class ButtonsAdapter(val items: ArrayList<ArrayList<ButtonItem>>, val listener: SendCommandListener) : RecyclerView.Adapter<ButtonsAdapter.ItemHolder>() {

  override fun onBindViewHolder(holder: ItemHolder, position: Int) {
    // The holder always has four entries, and the null ones, for buttons the inflated layout
    // lacks, are skipped by the safe calls.
    holder.buttons.forEachIndexed { index, button ->
      button?.text = items[position][index].title
      button?.setOnClickListener {
          // The position is captured at bind time, so a rebind replaces this listener with one for
          // the new row.
          listener.sendCommand(items[position][index])
      }
    }
  }

  // The view type is the number of buttons in the row
  override fun getItemViewType(position: Int) = items[position].size

  override fun getItemCount() = items.size

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
    return when(viewType){
      2 -> {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.i_chat_button_2, parent, false)
        ItemHolder(view)
      }
      3 -> {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.i_chat_button_3, parent, false)
        ItemHolder(view)
      }
      4 -> {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.i_chat_button_4, parent, false)
        ItemHolder(view)
      }
      else -> {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.i_chat_button_1, parent, false)
        ItemHolder(view)
      }
    }
  }

  class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    // Layouts with fewer buttons leave the missing entries null
    val buttons = arrayListOf<TextView?>(itemView.findViewById(R.id.button1),
        itemView.findViewById(R.id.button2),
        itemView.findViewById(R.id.button3),
        itemView.findViewById(R.id.button4))
  }
}
