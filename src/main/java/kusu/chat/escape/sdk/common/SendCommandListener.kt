/*
 * Callback receiving a ButtonItem whose command is to be sent.
 */
package kusu.chat.escape.sdk.common

import kusu.chat.escape.api.data.ButtonItem

fun interface SendCommandListener {
    fun sendCommand(item: ButtonItem)
}
