/*
 * Shows a list of chat messages in one of three layouts: user messages, bot text and bot images.
 * Each row gets its text, its time and a date header that appears only when the day differs from
 * the previous row. For bot images, Picasso loads the picture while a progress bar is shown, the
 * bar is hidden once loading succeeds or fails, and tapping the image hands its source to the
 * listener.
 */
package kusu.chat.escape.sdk.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat
import java.util.Date

import kusu.chat.escape.api.data.ChatItem
import kusu.chat.escape.sdk.R
import kusu.chat.escape.sdk.common.ChatItemClickListener
import kusu.chat.escape.sdk.common.RoundedImageView

internal class ChatAdapter(val list: ArrayList<ChatItem>, val listener: ChatItemClickListener) : RecyclerView.Adapter<ChatAdapter.ItemHolder>() {

  /**
   * The date pattern is used both to display the header and to decide whether two messages share a
   * day, by comparing the formatted strings.
   */
  val dateFormat = SimpleDateFormat("dd MMM yyyy")
  val timeFormat = SimpleDateFormat("HH:mm")

  override fun onBindViewHolder(holder: ItemHolder, position: Int) {
    holder.title?.text = list[position].text
    // Show the date header only when the day differs from the previous message
    if (position != 0 && dateFormat.format(Date(list[position - 1].date)) == dateFormat.format(Date(list[position].date)))
      // For example, messages at 09:00 and 21:00 on the same day format to the same date string,
      // so the second row hides its header.
      holder.date?.visibility = View.GONE
    else {
      holder.date?.visibility = View.VISIBLE
      holder.date?.text = dateFormat.format(Date(list[position].date))
    }

    holder.time?.text = timeFormat.format(Date(list[position].date))
    // The bar marks a message still being sent, but on image rows the next block sets it visible
    // again regardless of this flag.
    holder.progressBar?.visibility = if(list[position].isSending) View.VISIBLE else View.GONE
    // Only the image layout has an image view, so this block runs only for bot image rows.
    holder.image?.let { img ->
      holder.progressBar?.visibility = View.VISIBLE
      list[position].image?.let {image ->
        Picasso.get().load(image).placeholder(R.drawable.ic_im_load).error(R.drawable.ic_im_error).into(img, object: Callback{
          override fun onSuccess() {
            // The visibility change is posted to the view's queue, so it runs on the UI thread
            // after the callback returns.
            img.post{
              holder.progressBar?.visibility = View.GONE
            }
          }
          override fun onError(e: Exception?) {
            img.post{
              holder.progressBar?.visibility = View.GONE
            }
          }
        })
        img.radius = img.context.resources.getDimensionPixelSize(R.dimen.image_radius)
        img.setOnClickListener { listener.openImage(image) }
      }
    }
  }

  /**
   * A bot item with an image maps to IMAGE and one without maps to BOT, while every non-bot item
   * maps to ME even if it has an image.
   */
  override fun getItemViewType(position: Int) = if(list[position].isBot) if(list[position].image != null) IMAGE else BOT else ME

  override fun getItemCount() = list.size

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
    return when(viewType){
      BOT -> {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.i_chat_bot, parent, false)
        ItemHolder(view)
      }
      ME -> {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.i_chat_me, parent, false)
        ItemHolder(view)
      }
      else -> {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.i_chat_bot_image, parent, false)
        ItemHolder(view)
      }
    }
  }

  /**
   * The views are nullable because each layout contains only some of these ids, and the bind code
   * skips any that are missing.
   */
  class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val title = itemView.findViewById<TextView?>(R.id.text)
    val image = itemView.findViewById<RoundedImageView?>(R.id.image)
    val date = itemView.findViewById<TextView?>(R.id.date)
    val time = itemView.findViewById<TextView?>(R.id.time)
    val progressBar = itemView.findViewById<ProgressBar?>(R.id.progressBar)
  }

  companion object {
    const val BOT = 1
    const val ME = 2
    const val IMAGE = 3
  }
}
