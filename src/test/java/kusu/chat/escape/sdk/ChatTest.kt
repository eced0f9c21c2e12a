/*
 * Drives the chat screen end to end under Robolectric against the chat server on localhost:5080,
 * whose replies these tests expect, and also checks the two adapters directly. Each test opens the
 * screen through openChat, uses waitFor so that socket events reach the main looper, and reads the
 * shared SocketUtility.messages list as the listener fills it.
 */
package kusu.chat.escape.sdk

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.socket.thread.EventThread

import java.util.concurrent.CountDownLatch

import kusu.chat.escape.api.data.ButtonItem
import kusu.chat.escape.api.data.ChatItem
import kusu.chat.escape.api.network.SocketUtility
import kusu.chat.escape.sdk.adapter.ButtonsAdapter
import kusu.chat.escape.sdk.adapter.ChatAdapter
import kusu.chat.escape.sdk.common.ImageAlert
import kusu.chat.escape.sdk.common.RoundedImageView

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * A new id for each test instance keeps one test's server history out of the next.
     */
    private val id = "user${System.nanoTime()}"
    /**
     * This is the same list object that the listener fills, so reads see its live contents.
     */
    private val messages = SocketUtility.messages
    private lateinit var screen: ChatEscapeScreen

    private fun open(userId: String = id) {
        screen = openChat(userId).get()
        // The bar hides once the history has been delivered.
        waitFor { !shown(R.id.progressBar) }
    }

    private fun shown(view: Int) = screen.findViewById<View>(view).visibility == View.VISIBLE
    private fun list(view: Int) = screen.findViewById<RecyclerView>(view)
    private fun View.children() = (0 until (this as ViewGroup).childCount).map { getChildAt(it) }
    private fun rows() = list(R.id.buttons).children().map { row -> row.children().map { (it as TextView).text } }
    private fun tap(title: String) = list(R.id.buttons).children().flatMap { it.children() }.first { (it as TextView).text == title }.performClick()
    private fun image(index: Int) = list(R.id.list).findViewHolderForAdapterPosition(index)!!.itemView.findViewById<RoundedImageView>(R.id.image)
    private fun input() = screen.findViewById<EditText>(R.id.inputText)
    private fun parent() = FrameLayout(RuntimeEnvironment.getApplication())

    private fun type(text: String) {
        input().setText(text)
        screen.findViewById<View>(R.id.send).performClick()
    }

    /** Runs the action, then waits for the bot's answer to the message that it sent. */
    private fun answer(action: () -> Unit) {
        // Two more: the user's own message and the bot's answer.
        val size = messages.size + 2
        action()
        waitFor { messages.size == size }
    }

    @After
    fun close() = SocketUtility.disconnect()

    @Test
    fun openChatConnectsAsThatUser() {
        open()
        answer { type("hi") }
        open("other$id")
        // The first user's messages and buttons do not carry over to another id.
        assertEquals(0, list(R.id.list).adapter!!.itemCount)
        assertEquals(0, list(R.id.buttons).adapter!!.itemCount)
    }

    @Test
    fun initResourcesThemesTheScreen() {
        ChatEscapeUtility.initResources(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar)
        try {
            open()
            assertEquals(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar, screen.themeResId)
        } finally {
            // The theme is global, so it is restored for the other tests.
            ChatEscapeUtility.initResources(R.style.AppTheme_NoActionBar)
        }
    }

    @Test
    fun reopeningShowsTheHistory() {
        open()
        answer { type("hi") }
        answer { tap("Picture") }
        answer { type("hi") }
        answer { tap("Hide input") }
        open()
        // Four exchanges give eight messages; the Picture answer is an image with null text, and
        // the bot's replies sit at the odd indices.
        assertEquals(listOf("hi", "You said: hi", "Picture", null, "hi", "You said: hi", "Hide input", "Input is hidden"), messages.map { it.text })
        assertEquals((0 until 8).map { it % 2 == 1 }, messages.map { it.isBot })
        // The last answer leaves one row and hides the input.
        assertEquals(listOf(listOf("Show input")), rows())
        assertFalse(shown(R.id.inputContainer))
    }

    @Test
    fun bannerShowsWhileTheServerIsUnreachable() {
        // Nothing listens on this port at first, so the socket fails to connect.
        SocketUtility.server = "http://localhost:5081"
        try {
            screen = openChat(id).get()
            waitFor { shown(R.id.connectError) && shown(R.id.progressBar) }
            // Starting a server on that port lets the client's automatic reconnection succeed,
            // which clears the banner and, once the history arrives, the bar.
            val server = ProcessBuilder("node", "stubs/server/server.js").apply { environment()["PORT"] = "5081" }.start()
            try {
                waitFor { !shown(R.id.connectError) && !shown(R.id.progressBar) }
            } finally {
                server.destroy()
            }
        } finally {
            // Restored so that later tests reach the usual server.
            SocketUtility.server = "http://localhost:5080"
        }
    }

    @Test
    fun botAnswerFollowsTheTypingIndicator() {
        open()
        type("hi")
        waitFor { shown(R.id.typing) }
        waitFor { messages.size == 2 }
        // The indicator shows before the answer and is gone once the answer is in the list.
        assertFalse(shown(R.id.typing))
        assertEquals("You said: hi", messages[1].text)
    }

    @Test
    fun buttonRowsShowEachOfTheirButtons() {
        open()
        answer { type("hi") }
        assertEquals(listOf(listOf("Menu"), listOf("Picture", "Broken picture"), listOf("Hide input", "Show input", "Say hi"), listOf("1", "2", "3", "4")), rows())
    }

    /** Two sends before either is acknowledged: each acknowledgement redraws its own message. */
    @Test
    fun typedTextShowsWithItsMarkUntilAcknowledged() {
        open()
        val sending = arrayListOf<Boolean>()
        val changed = arrayListOf<Int>()
        // Records whether each inserted message is marked as sending and which positions are
        // redrawn.
        list(R.id.list).adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(start: Int, count: Int) { sending += messages[start].isSending }
            override fun onItemRangeChanged(start: Int, count: Int) { changed += start }
        })
        type(" \n ")
        // Blank text gives a toast, keeps the input and inserts nothing.
        assertEquals("Blank message!", ShadowToast.getTextOfLatestToast())
        assertEquals(" \n ", input().text.toString())
        val hold = CountDownLatch(1)
        // Blocks the socket's event thread, so neither message is emitted or acknowledged until
        // countDown.
        EventThread.exec { hold.await() }
        type("a")
        type("b")
        hold.countDown()
        assertEquals("", input().text.toString())
        // Both messages were inserted while still marked as sending.
        assertEquals(listOf(true, true), sending)
        waitFor { list(R.id.list).children().run { size == 2 && all { it.findViewById<View>(R.id.progressBar).visibility == View.GONE } } }
        // Each acknowledgement redrew its own position, 0 and 1.
        assertEquals(listOf(0, 1), changed.sorted())
    }

    @Test
    fun tappingAButtonSendsItsCommandAndClearsTheRows() {
        open()
        answer { type("hi") }
        // The rows clear as soon as the button is tapped, before any answer.
        answer { tap("Hide input"); waitFor { rows().isEmpty() } }
        // The sent message shows the button's title, followed by the bot's reply.
        assertEquals(listOf("Hide input", "Input is hidden"), messages.drop(2).map { it.text })
        assertFalse(shown(R.id.inputContainer))
        answer { tap("Show input"); waitFor { rows().isEmpty() } }
        assertTrue(shown(R.id.inputContainer))
    }

    @Test
    fun botPictureShowsAndOpensTheDialog() {
        open()
        answer { type("hi") }
        answer { tap("Picture") }
        // Index 3 is the bot's picture, coming after hi, its answer and the Picture message.
        waitFor { image(3).drawable.intrinsicWidth == 160 }
        assertEquals(screen.resources.getDimensionPixelSize(R.dimen.image_radius), image(3).radius)
        image(3).performClick()
        waitFor { screen.supportFragmentManager.fragments.isNotEmpty() }
        // Clicking the picture opens an ImageAlert as the only fragment.
        val alert = screen.supportFragmentManager.fragments.single() as ImageAlert
        waitFor { (alert.view as ImageView).drawable.intrinsicWidth == 160 }
        alert.dialog!!.cancel()
        waitFor { screen.supportFragmentManager.fragments.isEmpty() }
        answer { type("hi") }
        answer { tap("Broken picture") }
        // The broken picture, at index 7, ends on the error drawable.
        waitFor { shadowOf(image(7).drawable).createdFromResId == R.drawable.ic_im_error }
    }

    @Test
    fun backFinishesAndClosingDisconnects() {
        val chat = openChat(id)
        screen = chat.get()
        waitFor { !shown(R.id.progressBar) }
        screen.findViewById<View>(R.id.back).performClick()
        assertTrue(screen.isFinishing)
        chat.pause().stop().destroy()
        // After the screen is destroyed the socket drops and the error banner shows.
        waitFor { shown(R.id.connectError) }
    }

    /** No keyboard here: the root grows past the visible frame, as when one opens. */
    @Test
    fun keyboardChangeScrollsToTheLastMessage() {
        open()
        // Eight messages, at positions 0 to 7.
        repeat(4) { answer { type("hi") } }
        list(R.id.list).scrollToPosition(0)
        val root = screen.window.decorView
        // Doubling the root's height past the visible frame mimics a keyboard opening.
        root.layout(0, 0, root.width, root.height * 2)
        root.viewTreeObserver.dispatchOnGlobalLayout()
        waitFor { (list(R.id.list).layoutManager as LinearLayoutManager).findLastVisibleItemPosition() == 7 }
    }

    @Test
    fun chatAdapterShowsDatesLayoutsAndMarks() {
        // Milliseconds in a day, so a and b share day 100 and c falls on day 101.
        val day = 86_400_000L
        val items = arrayListOf(ChatItem("a", null, 100 * day, true, false, true), ChatItem("b", "x", 100 * day + 1, false, true, true), ChatItem("c", null, 101 * day, false, false, true))
        val adapter = ChatAdapter(items) {}
        val holders = items.indices.map { adapter.createViewHolder(parent(), adapter.getItemViewType(it)).apply { adapter.bindViewHolder(this, it) } }
        // The date shows for the first message and where the day changes, but not for b one
        // millisecond later.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE), holders.map { it.date!!.visibility })
        // b's holder has no image view even though b carries an image.
        assertNull(holders[1].image)
        // Only b, still sending, shows its progress bar.
        assertEquals(listOf(View.VISIBLE, View.GONE), holders.drop(1).map { it.progressBar!!.visibility })
    }

    @Test
    fun buttonsAdapterPicksTheLayoutByRowSize() {
        val rows = (1..5).mapTo(ArrayList()) { size -> (1..size).mapTo(ArrayList()) { ButtonItem("$it", "") } }
        val adapter = ButtonsAdapter(rows) {}
        // Rows of 1 to 4 buttons get layouts with that many buttons; a row of 5 gets the
        // one-button layout.
        assertEquals(listOf(1, 2, 3, 4, 1), rows.indices.map { adapter.createViewHolder(parent(), adapter.getItemViewType(it)).itemView.children().size })
    }
}
