/*
 * Callback taking the image string of a message to open.
 */
package kusu.chat.escape.sdk.common

fun interface ChatItemClickListener {
    fun openImage(image: String)
}
