/*
 * Runs one scripted exchange against the chat server and prints what the screen then shows. It
 * waits for the progress bar to go, which means the history has loaded. It then sends Hello and
 * waits for two more messages, its own and the reply. Last, it prints each row of both lists as
 * the texts of its visible children, with non-text views given as their class name in brackets.
 */
package kusu.chat.escape.sdk

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import kusu.chat.escape.api.network.SocketUtility

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The example: opens the chat, sends a message, prints the screen. bash .ci/run -Dtest=ChatExample */
@RunWith(RobolectricTestRunner::class)
class ChatExample {
    @Test
    fun chat() {
        val screen = openChat("example").get()
        waitFor { screen.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        val size = SocketUtility.messages.size + 2
        screen.findViewById<EditText>(R.id.inputText).setText("Hello")
        screen.findViewById<View>(R.id.send).performClick()
        waitFor { SocketUtility.messages.size == size }
        for (id in listOf(R.id.list, R.id.buttons)) {
            val list = screen.findViewById<RecyclerView>(id)
            for (i in 0 until list.childCount) {
                val row = list.getChildAt(i) as ViewGroup
                println((0 until row.childCount).map { row.getChildAt(it) }.filter { it.isShown }.map { (it as? TextView)?.text ?: "[${it.javaClass.simpleName}]" })
            }
        }
        screen.finish()
    }
}
