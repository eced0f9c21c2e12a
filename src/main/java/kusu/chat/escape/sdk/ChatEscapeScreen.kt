/*
 * Runs the chat screen as an activity that receives connection, typing, message and button
 * callbacks and mirrors them into the views. Messages and buttons live in the shared lists of
 * SocketUtility. The two RecyclerView adapters wrap those lists directly, so each callback changes
 * a list and then only tells the adapter what changed. Callbacks go through runOnUiThread, and the
 * ones that change the lists also hold one lock. The activity opens the socket in onCreate with
 * itself as the listener and disconnects in onDestroy.
 */
package kusu.chat.escape.sdk

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.github.ybq.android.spinkit.SpinKitView

import kotlin.math.max

import kusu.chat.escape.api.data.ButtonItem
import kusu.chat.escape.api.data.ChatItem
import kusu.chat.escape.api.data.InitMessageItem
import kusu.chat.escape.api.listeners.UpdateListsListener
import kusu.chat.escape.api.network.SocketUtility
import kusu.chat.escape.sdk.adapter.ButtonsAdapter
import kusu.chat.escape.sdk.adapter.ChatAdapter
import kusu.chat.escape.sdk.common.AdvancedLinearLayoutManager
import kusu.chat.escape.sdk.common.ChatItemClickListener
import kusu.chat.escape.sdk.common.ImageAlert
import kusu.chat.escape.sdk.common.SendCommandListener

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener

class ChatEscapeScreen: AppCompatActivity(), UpdateListsListener, SendCommandListener, ChatItemClickListener {
    override fun openImage(image: String) {
        ImageAlert().setImage(image).show(supportFragmentManager)
    }

    override fun connected() {
        runOnUiThread {
            findViewById<TextView>(R.id.connectError).visibility = View.GONE
        }
    }

    override fun disconnected() {
        runOnUiThread {
            findViewById<TextView>(R.id.connectError).visibility = View.VISIBLE
        }
    }

    /**
     * Lock held while the shared lists are changed and the adapters are notified, so inserts,
     * button deletes and history reloads do not interleave.
     */
    val mutex = Any()

    override fun showTyping() {
        runOnUiThread {
            findViewById<SpinKitView>(R.id.typing).visibility = View.VISIBLE
            // Scrolls to the last message index, and max keeps an empty list at position 0 instead
            // of -1.
            findViewById<RecyclerView>(R.id.list).scrollToPosition(max(0, SocketUtility.messages.size - 1))
        }
    }

    override fun hideTyping() {
        runOnUiThread {
            findViewById<SpinKitView>(R.id.typing).visibility = View.GONE
        }
    }

    override fun notifyInsertButtons(buttonsList: ArrayList<ArrayList<ButtonItem>>) {
        runOnUiThread {
            synchronized(mutex) {
                // An empty batch changes nothing, so no refresh or scroll happens.
                if (buttonsList.isNotEmpty()) {
                    SocketUtility.buttons.addAll(buttonsList)
                    findViewById<RecyclerView>(R.id.buttons).adapter?.notifyDataSetChanged()

                    findViewById<RecyclerView>(R.id.list).scrollToPosition(max(0, SocketUtility.messages.size - 1))
                }
            }
        }
    }

    override fun notifyDeleteButtons() {
        runOnUiThread {
            synchronized(mutex) {
                if (SocketUtility.buttons.isNotEmpty()) {
                    // The size is read before clearing so the removal range stays correct, e.g. 3
                    // button rows are reported as removed from positions 0 to 2.
                    val count = SocketUtility.buttons.size
                    SocketUtility.buttons.clear()
                    findViewById<RecyclerView>(R.id.buttons).adapter?.notifyItemRangeRemoved(0, count)
                } else {
                    // There are no rows to remove, so the adapter is simply refreshed as a whole.
                    findViewById<RecyclerView>(R.id.buttons).adapter?.notifyDataSetChanged()
                }
            }
        }
    }

    override fun notifyInsertMessage(item: ChatItem) {
        runOnUiThread {
            synchronized(mutex) {
                SocketUtility.messages.add(item)
                // The input box follows the haveInput flag of the newest message, so each message
                // can show or hide it.
                findViewById<RelativeLayout>(R.id.inputContainer).visibility = if (item.haveInput) View.VISIBLE else View.GONE

                // After the add, the new item sits at index size-1, e.g. the 5th message is
                // reported at position 4.
                findViewById<RecyclerView>(R.id.list).adapter?.notifyItemInserted(SocketUtility.messages.size - 1)

                findViewById<RecyclerView>(R.id.list).scrollToPosition(max(0, SocketUtility.messages.size - 1))
            }
        }
    }

    override fun addAllMessages(historyItem: InitMessageItem) {
        runOnUiThread {
            synchronized(mutex) {
                // Keep the list hidden until it has been scrolled to the last message
                findViewById<RecyclerView>(R.id.list).alpha = 0F
                findViewById<RelativeLayout>(R.id.inputContainer).visibility = if (historyItem.haveInput) View.VISIBLE else View.GONE
                // Replaces the whole history rather than appending to it, and treats a null button
                // list as empty.
                SocketUtility.messages.clear()
                SocketUtility.messages.addAll(historyItem.messages)

                SocketUtility.buttons.clear()
                SocketUtility.buttons.addAll(historyItem.buttons ?: arrayListOf())
                findViewById<RecyclerView>(R.id.list).adapter?.notifyDataSetChanged()
                findViewById<RecyclerView>(R.id.buttons).adapter?.notifyDataSetChanged()

                findViewById<RecyclerView>(R.id.list).scrollToPosition(max(0, SocketUtility.messages.size - 1))

                // Queued on the view's message queue so opacity returns after the current work,
                // including the scroll request.
                findViewById<RecyclerView>(R.id.list).post {
                    findViewById<RecyclerView>(R.id.list).alpha = 1F
                }
            }
        }
    }

    /**
     * Position refers to SocketUtility.messages; unlike inserts, this callback does not take the
     * lock.
     */
    override fun notifyChangeMessage(position: Int) {
        runOnUiThread {
            findViewById<RecyclerView>(R.id.list).adapter?.notifyItemChanged(position)

            findViewById<RecyclerView>(R.id.list).scrollToPosition(max(0, SocketUtility.messages.size - 1))
        }
    }

    override fun showBar() {
        runOnUiThread {
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        }
    }

    override fun hideBar() {
        runOnUiThread {
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        }
    }

    override fun sendCommand(item: ButtonItem) {
         // A button press sends its title together with its command.
         SocketUtility.sendMessage(item.title, item.command)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme must be set before setContentView so it applies to the inflated layout.
        setTheme(ChatEscapeUtility.theme)
        setContentView(R.layout.a_chat)
        // Passes this activity as the receiver of the socket callbacks.
        SocketUtility.connect(ChatEscapeUtility.userId, this)
        supportActionBar?.hide()
        findViewById<RecyclerView>(R.id.list).layoutManager = AdvancedLinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.buttons).layoutManager = AdvancedLinearLayoutManager(this)
        setList()
        findViewById<ImageView>(R.id.send).setOnClickListener {
            val text = findViewById<EditText>(R.id.inputText).text.toString()
            // Rejects empty or whitespace-only text with a toast; otherwise the field is cleared
            // and the text is sent.
            if (text.isBlank()) Toast.makeText(this, "Blank message!", Toast.LENGTH_SHORT).show()
            else {
                findViewById<EditText>(R.id.inputText).setText("")
                SocketUtility.sendMessage(text)
            }
        }
        findViewById<ImageView>(R.id.back).setOnClickListener {
            onBackPressed()
        }
        // Opening or closing the keyboard changes the list height, so it scrolls back to the last
        // message.
        KeyboardVisibilityEvent.setEventListener(this, object : KeyboardVisibilityEventListener {
            override fun onVisibilityChanged(isOpen: Boolean) {
                findViewById<RecyclerView>(R.id.list).scrollToPosition(max(0, SocketUtility.messages.size - 1))
            }
        })
    }

    private fun setList() {
        findViewById<RecyclerView>(R.id.list).adapter = ChatAdapter(SocketUtility.messages, this)
        findViewById<RecyclerView>(R.id.buttons).adapter = ButtonsAdapter(SocketUtility.buttons, this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the connection opened in onCreate.
        SocketUtility.disconnect()
    }
}
