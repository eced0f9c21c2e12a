/*
 * Plays the host app for tests: openChat launches the chat screen as an app would, and waitFor
 * lets socket events posted to the main thread reach the UI.
 */
package kusu.chat.escape.sdk

import android.app.Activity
import android.os.Looper

import java.time.Duration

import com.squareup.picasso.PicassoProvider

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Plays the host app: opens the chat from an activity and runs the screen that it starts. */
fun openChat(userId: String): ActivityController<ChatEscapeScreen> {
    Robolectric.setupContentProvider(PicassoProvider::class.java)
    val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    ChatEscapeUtility.openChat(host, userId)
    // The screen starts from the intent the host fired, so it receives whatever ChatEscapeUtility
    // put in it.
    return Robolectric.buildActivity(ChatEscapeScreen::class.java, shadowOf(host).nextStartedActivity).setup()
}

/** Runs the main looper until the condition holds, for socket events to arrive. */
fun waitFor(condition: () -> Boolean) {
    // The condition is checked before each step, and the call throws IllegalStateException after
    // ten seconds.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
}
