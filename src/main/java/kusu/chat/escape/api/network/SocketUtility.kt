/*
 * Turns the events and JSON payloads of one socket.io connection, opened per user id, into
 * ChatItem and ButtonItem objects for the listener, whose callbacks fill both shared lists.
 * sendMessage does nothing until connect has stored a listener.
 */
package kusu.chat.escape.api.network

import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket

import kusu.chat.escape.api.data.ButtonItem
import kusu.chat.escape.api.data.ChatItem
import kusu.chat.escape.api.data.InitMessageItem
import kusu.chat.escape.api.listeners.UpdateListsListener

import org.json.JSONArray
import org.json.JSONObject

/**
 * The socket.io connection to the chat server. It hands every item to the listener, whose
 * callbacks edit the shared lists below.
 */
object SocketUtility {
    /**
     * Global and mutable, so a changed address stays in effect for every later connect.
     */
    var server = "http://localhost:5080"
    val messages = arrayListOf<ChatItem>()
    val buttons = arrayListOf<ArrayList<ButtonItem>>()
    private var socket: Socket? = null
    private var listener: UpdateListsListener? = null

    fun connect(userId: String, listener: UpdateListsListener) {
        this.listener = listener
        listener.showBar()
        socket = IO.socket(server, IO.Options().apply { forceNew = true; query = "userId=$userId" }).apply {
            on(Socket.EVENT_CONNECT) { listener.connected() }
            on(Socket.EVENT_CONNECT_ERROR) { listener.disconnected() }
            on(Socket.EVENT_DISCONNECT) { listener.disconnected() }
            on("history") {
                val json = it[0] as JSONObject
                // Buttons are optional in the history and give null rows; messages and haveInput
                // are required, and getJSONArray or getBoolean throw if they are absent.
                listener.addAllMessages(InitMessageItem(list(json.getJSONArray("messages"), ::chatItem), json.optJSONArray("buttons")?.let(::rows), json.getBoolean("haveInput")))
                listener.hideBar()
            }
            on("message") {
                val json = it[0] as JSONObject
                listener.notifyInsertMessage(chatItem(json))
                json.optJSONArray("buttons")?.let { listener.notifyInsertButtons(rows(it)) }
            }
            on("typing") { if (it[0] == true) listener.showTyping() else listener.hideTyping() }
            connect()
        }
    }

    /** The message shows at once, marked as sending until the server acknowledges it. */
    fun sendMessage(text: String, command: String? = null) {
        val listener = listener ?: return
        listener.notifyDeleteButtons()
        // haveInput is copied from the last message, or is true when there is none, so the user's
        // message keeps the current input state.
        val item = ChatItem(text, null, System.currentTimeMillis(), false, true, messages.lastOrNull()?.haveInput ?: true)
        listener.notifyInsertMessage(item)
        // put with a null command drops the key, so typed text is sent without one.
        socket?.emit("message", JSONObject().put("text", text).put("command", command), Ack {
            item.isSending = false
            // indexOf compares references, since ChatItem keeps the default equals, so two
            // identical texts each find their own row; it gives -1 if the item is not in the list.
            listener.notifyChangeMessage(messages.indexOf(item))
        })
    }

    fun disconnect() {
        socket?.disconnect()
        socket = null
    }

    private fun chatItem(json: Any) = (json as JSONObject).run {
        ChatItem(optString("text", null), optString("image", null), getLong("date"), getBoolean("isBot"), false, getBoolean("haveInput"))
    }

    private fun rows(json: JSONArray) = list(json) { row -> list(row as JSONArray) { ButtonItem((it as JSONObject).getString("title"), it.getString("command")) } }

    private fun <T> list(json: JSONArray, item: (Any) -> T) = (0 until json.length()).mapTo(ArrayList()) { item(json.get(it)) }
}
