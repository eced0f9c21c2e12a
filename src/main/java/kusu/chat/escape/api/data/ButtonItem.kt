/*
 * A button's shown title paired with the command string it carries.
 */
package kusu.chat.escape.api.data

class ButtonItem(val title: String, val command: String)
