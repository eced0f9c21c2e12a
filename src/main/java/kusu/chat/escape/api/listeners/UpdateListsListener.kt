/*
 * Receives each chat event from SocketUtility: connection state, the typing indicator, the
 * history, new messages, button rows, and a loading bar shown before the history arrives and
 * hidden after it.
 */
package kusu.chat.escape.api.listeners

import kusu.chat.escape.api.data.ButtonItem
import kusu.chat.escape.api.data.ChatItem
import kusu.chat.escape.api.data.InitMessageItem

/**
 * Told of every socket event; called from the socket's own threads.
 */
interface UpdateListsListener {
    fun connected()
    fun disconnected()
    fun showTyping()
    fun hideTyping()
    fun notifyInsertButtons(buttonsList: ArrayList<ArrayList<ButtonItem>>)
    fun notifyDeleteButtons()
    fun notifyInsertMessage(item: ChatItem)
    fun addAllMessages(historyItem: InitMessageItem)
    fun notifyChangeMessage(position: Int)
    fun showBar()
    fun hideBar()
}
