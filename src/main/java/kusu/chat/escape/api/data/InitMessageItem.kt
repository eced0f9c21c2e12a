/*
 * Chat history from the server: messages, optional button rows, input flag.
 */
package kusu.chat.escape.api.data

class InitMessageItem(val messages: ArrayList<ChatItem>, val buttons: ArrayList<ArrayList<ButtonItem>>?, val haveInput: Boolean)
