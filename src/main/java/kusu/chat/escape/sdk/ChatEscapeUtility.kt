/*
 * Global settings read by ChatEscapeScreen.onCreate: openChat stores the user id and then starts
 * that screen, and initResources sets its theme.
 */
package kusu.chat.escape.sdk

import android.content.Context
import android.content.Intent

object ChatEscapeUtility {
    var theme = R.style.AppTheme_NoActionBar
    var userId = "1"

    fun initResources(theme: Int) {
        this.theme = theme
    }

    fun openChat(context: Context, userId: String) {
        this.userId = userId
        context.startActivity(Intent(context, ChatEscapeScreen::class.java))
    }
}
