package kusu.chat.escape.api.data

/**
 * One message; text may be absent on an image message, and date is in epoch millis.
 */
class ChatItem(val text: String?, val image: String?, val date: Long, val isBot: Boolean, var isSending: Boolean, val haveInput: Boolean)
