/*
 * Drives the desktop chat list end to end against a backend seeded from JSON. Each test builds one
 * user with a WhatsApp and a Telegram account and a few chats, then signs in. It then fires a
 * callback or action on the shared session state and waits with awaitUntil for the asynchronous
 * job to settle. Finally it checks both the client state and the backend's own record of the chat.
 * The helpers find chats by title, so titles within one seed must be unique for first to pick the
 * intended chat. Poll tests run pollChats on their own Default-dispatcher scope with a short delay
 * and cancel it in finally, so the endless loop never outlives the test.
 */
package com.belneto.whatsappcompanion.desktop

import java.util.concurrent.atomic.AtomicLong
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/** The chat list: pages, takeover and category filters, categories of a chat, hidden and blocked chats, the poll. */
class ChatListJobsTest {
    /**
     * Builds a minimal seed entry for a chat. session defaults to the WhatsApp account, so passing
     * the Telegram session id files the chat under the second account instead.
     */
    private fun chat(title: String, session: String = "wa-sam") = JSONObject().put("session_id", session).put("title", title)

    /** A user with a WhatsApp and a Telegram account and the [chats] given. */
    private fun seed(vararg chats: JSONObject) = JSONObject().put(
        "users",
        JSONArray().put(
            JSONObject().put("email", "sam@example.com").put("flore_id", "11223344").put("password", "sam-pass")
                .put("sessions", JSONArray()
                    .put(JSONObject().put("session_id", "wa-sam").put("channel_type", "whatsapp").put("phone", "15550001111"))
                    .put(JSONObject().put("session_id", "tg-sam").put("channel_type", "telegram").put("phone", "15550002222")))
                .put("chats", JSONArray(chats.toList())),
        ),
    )

    /**
     * Reads the backend's own record of a chat by title. The !! fails the test if the user is
     * missing, and first throws NoSuchElementException if no chat has that title.
     */
    private fun DesktopSession.stubChat(title: String) =
        backend.stub.state.userByEmail("sam@example.com")!!.chats.values.first { it.title == title }

    /**
     * This is the backend-assigned id, which callbacks taking an id rather than a title need.
     */
    private fun DesktopSession.chatId(title: String) = stubChat(title).id

    /**
     * Returns a set, so membership checks ignore order and duplicate titles collapse into one.
     */
    private fun DesktopSession.titles() = state.chats.map { it.displayTitle() }.toSet()

    /** Selects a chat the way a row click does (the shell's onChatOpened). */
    private fun DesktopSession.open(title: String) {
        // Matches on displayTitle, the same text a row shows, and throws if no row has that title.
        state.selectedChat = state.chats.first { it.displayTitle() == title }
    }

    @Test
    fun `the first page lists the chats of every account with preview, time, unread count and channel`(): Unit = DesktopSession(seed(
        chat("Uma").put("messages", JSONArray().put(JSONObject().put("text", "Lunch today?"))),
        chat("Tao", "tg-sam"),
    )).use { session ->
        session.signInWithEmailCode()
        // The single seeded message supplies both the preview text and the unread count of 1
        // checked below.
        val uma = session.state.chats.first { it.displayTitle() == "Uma" }
        val tao = session.state.chats.first { it.displayTitle() == "Tao" }
        assertEquals("Lunch today?", uma.previewText())
        assertEquals(1, uma.unreadCount)
        assertTrue(uma.formattedTimestamp() != null)
        // Chats from both accounts arrive in one list, each tagged with its own channel type.
        assertEquals("whatsapp" to "telegram", uma.channelType to tao.channelType)
        // One page has been loaded so far; the counter advances only when the next page is
        // requested.
        assertEquals(1, session.state.chatsPagesLoaded)
    }

    @Test
    fun `the list's end loads the next page`(): Unit = DesktopSession(seed(*Array(130) { chat("Chat $it") })).use { session ->
        session.signInWithEmailCode()
        // 130 seeded chats against a first page of 100 leaves 30 for a second page, so the list
        // still reports that it may have more.
        assertEquals(100, session.state.chats.size)
        assertTrue(session.state.chatsMayHaveMore)
        // Invoked directly, as reaching the list's end would. The fetch is asynchronous, so the
        // test waits for chatsMayHaveMore to turn false once the short page of 30 has landed.
        LoadMoreChatsCallback(session.state)()
        awaitUntil { !session.state.chatsMayHaveMore }
        // Counts only the seeded titles: 100 + 30 = 130, with none duplicated or dropped across
        // the page boundary.
        assertEquals(130, session.state.chats.count { it.displayTitle().startsWith("Chat ") })
        assertEquals(2, session.state.chatsPagesLoaded)
    }

    @Test
    fun `the takeover toggle brings takeover chats into the list and takes them out again`(): Unit =
        DesktopSession(seed(chat("Uma"), chat("Old Uma").put("takeover", true))).use { session ->
            session.signInWithEmailCode()
            // Takeover chats are left out of the default list.
            assertFalse("Old Uma" in session.titles())
            // The first call turns showTakeoverChats on and brings the takeover chat in; the same
            // call below turns the flag off again.
            ToggleTakeoverChatsCallback(session.state)()
            awaitUntil { "Old Uma" in session.titles() }
            assertTrue(session.state.showTakeoverChats)
            ToggleTakeoverChatsCallback(session.state)()
            awaitUntil { "Old Uma" !in session.titles() }
        }

    @Test
    fun `choosing a category keeps only its chats, All shows every chat again`(): Unit =
        DesktopSession(seed(chat("Uma").put("category_ids", JSONArray().put("work")), chat("Vic"))).use { session ->
            session.signInWithEmailCode()
            // Categories are loaded explicitly here, and the asserted order is the order the
            // backend returns them.
            runBlocking { session.state.loadCategories() }
            assertEquals(listOf("work", "family", "friends", "clients"), session.state.categories.map { it.id })
            // Selecting a category fetches its chat ids asynchronously. The test waits on
            // selectedCategoryId before it reads categoryChatIds.
            SelectCategoryCallback(session.state)("work")
            awaitUntil { session.state.selectedCategoryId == "work" }
            assertEquals(setOf(session.chatId("Uma")), session.state.categoryChatIds!!.ids)
            assertTrue(session.state.categoryChatIds!!.complete)
            // The status text carries the number of ids returned.
            assertEquals("Category loaded: 1 chats", session.state.status)
            // null selects All and clears the filter at once, with no wait needed.
            SelectCategoryCallback(session.state)(null)
            assertNull(session.state.categoryChatIds)
        }

    @Test
    fun `a chat is added to a category and taken out again, and the active filter follows`(): Unit =
        DesktopSession(seed(chat("Uma"), chat("Vic").put("category_ids", JSONArray().put("work")))).use { session ->
            session.signInWithEmailCode()
            SelectCategoryCallback(session.state)("work")
            awaitUntil { session.state.selectedCategoryId == "work" }
            session.open("Uma")
            // Loads the selected chat's own categories; Uma has none yet, so the set is empty.
            runBlocking { loadChatCategoriesAction(session.state) }
            assertEquals(emptySet(), session.state.chatCategoryIds)
            // A toggle adds the id when it is absent and removes it when present, so the identical
            // call below takes it out again.
            ChatCategoryToggler(session.state)("work")
            // Waits for both the save status and the active filter to contain the chat, because
            // the filter is refreshed after the save.
            awaitUntil { session.state.status == "Categories updated" && session.chatId("Uma") in session.state.categoryChatIds!! }
            assertEquals(setOf("work"), session.state.chatCategoryIds)
            assertEquals(setOf("work"), session.stubChat("Uma").categoryIds.toSet())
            ChatCategoryToggler(session.state)("work")
            // The toggle flag and the filter are awaited separately, because the filter's ids may
            // update after the toggle state has cleared.
            awaitUntil { !session.state.updatingChatCategories && session.state.chatCategoryIds.isEmpty() }
            awaitUntil { session.chatId("Uma") !in session.state.categoryChatIds!! }
            assertTrue(session.stubChat("Uma").categoryIds.isEmpty())
        }

    @Test
    fun `a 422 marks the chat as not categorizable, on load quietly and on saving with the code's text`(): Unit =
        DesktopSession(seed(chat("Uma"), chat("Vic"))).use { session ->
            session.signInWithEmailCode()
            // The list said the chats can be categorized; the stand-in now answers 422 for them.
            session.stubChat("Uma").isSelfChat = true
            // Marking both chats as self chats makes the backend answer 422 to their category
            // calls.
            session.stubChat("Vic").isSelfChat = true
            session.open("Uma")
            runBlocking { loadChatCategoriesAction(session.state) }
            // On load, the 422 only records the chat id in the unavailable set.
            assertTrue(session.chatId("Uma") in session.state.chatCategoriesUnavailableChatIds)
            // With the id in that set, this now answers false for the chat.
            assertFalse(effectiveCanCategorize(session.state.selectedChat!!, session.state.chatCategoriesUnavailableChatIds))
            // A toggle on such a chat is not sent.
            ChatCategoryToggler(session.state)("work")
            // Checked right after the call: the toggle was refused before any save started.
            assertFalse(session.state.updatingChatCategories)

            // Vic's categories were never loaded, so its 422 shows up only on saving, with the
            // failure status, and then marks Vic unavailable too.
            session.open("Vic")
            ChatCategoryToggler(session.state)("work")
            awaitUntil { !session.state.updatingChatCategories }
            assertEquals("Category update failed", session.state.status)
            assertTrue(session.chatId("Vic") in session.state.chatCategoriesUnavailableChatIds)
        }

    @Test
    fun `a failure other than 422 only reports that the categories could not be loaded`(): Unit =
        DesktopSession(seed(chat("Uma"))).use { session ->
            session.signInWithEmailCode()
            session.open("Uma")
            // Removing the chat from the backend makes the load fail with a code other than 422.
            session.backend.stub.state.userByEmail("sam@example.com")!!.chats.remove(session.chatId("Uma"))
            runBlocking { loadChatCategoriesAction(session.state) }
            assertEquals("Couldn't load categories", session.state.status)
            // Such a failure sets only the status and leaves the unavailable set empty.
            assertTrue(session.state.chatCategoriesUnavailableChatIds.isEmpty())
        }

    @Test
    fun `a chat is hidden from the list, listed as hidden and unhidden, and a blocked chat is unblocked`(): Unit =
        DesktopSession(seed(chat("Uma"), chat("Vic"))).use { session ->
            val state = session.state
            session.signInWithEmailCode()
            // Hiding takes the chat out of the main list and sets the backend's hidden flag.
            HideChatCallback(state)(session.chatId("Uma"))
            awaitUntil { state.status == "已隐藏" }
            assertFalse("Uma" in session.titles())
            assertTrue(session.stubChat("Uma").hidden)
            // The shell's onChatBlocked: the row's chat is selected and blocked.
            session.open("Vic")
            // setChatBlocked acts on the selected chat, which is why Vic is opened first.
            state.setChatBlocked(true)
            awaitUntil { session.stubChat("Vic").blocked }

            // Lists the hidden and blocked chats, one of each here, hence the expected size of 2.
            state.loadManagedChats()
            awaitUntil { !state.loadingManagedChats && state.managedChats.size == 2 }
            assertEquals(listOf("Uma"), state.managedChats.filter { it.isHidden }.map { it.displayTitle() })
            assertEquals(listOf("Vic"), state.managedChats.filter { it.isBlocked }.map { it.displayTitle() })
            // An unhide also brings the chat back into the main list, so the wait covers both the
            // status and the title.
            UnhideChatAction(state)(session.chatId("Uma"))
            awaitUntil { state.status == "Chat unhidden" && "Uma" in session.titles() }
            assertFalse(session.stubChat("Uma").hidden)
            UnblockChatAction(state)(session.chatId("Vic"))
            awaitUntil { state.status == "Contact unblocked" }
            assertFalse(session.stubChat("Vic").blocked)
        }

    @Test
    fun `rules - a chat picked while the list reloads after an unhide stays selected`(): Unit =
        DesktopSession(seed(chat("Uma"), chat("Vic"), chat("Wen").put("hidden", true))).use { session ->
            val state = session.state
            session.signInWithEmailCode()
            state.loadManagedChats()
            awaitUntil { !state.loadingManagedChats && state.managedChats.isNotEmpty() }
            session.open("Uma")
            // The named steps are: start runs the unhide, saved checks the backend flag, reloading
            // checks the status that follows the save, and pick changes the selection during that
            // reload.
            session.pickWhileListReloads(
                start = { UnhideChatAction(state)(session.chatId("Wen")) },
                saved = { !session.stubChat("Wen").hidden },
                reloading = { state.status == "Chat unhidden" },
                pick = { session.open("Vic") },
            )
            awaitUntil { "Wen" in session.titles() }
            // The reload keeps the latest selection rather than restoring the chat picked before
            // it.
            assertEquals("Vic", state.selectedChat?.displayTitle())
        }

    @Test
    fun `a hide or unhide the stand-in refuses is rolled back with the failure text`(): Unit =
        DesktopSession(seed(chat("Uma"), chat("Vic").put("hidden", true))).use { session ->
            val state = session.state
            session.signInWithEmailCode()
            state.loadManagedChats()
            awaitUntil { !state.loadingManagedChats && state.managedChats.isNotEmpty() }
            val chats = session.backend.stub.state.userByEmail("sam@example.com")!!.chats
            val umaId = session.chatId("Uma")
            val vicId = session.chatId("Vic")
            // Deleting both chats on the backend makes the hide and unhide calls fail with HTTP
            // 404, while the client still lists them.
            chats.remove(umaId)
            chats.remove(vicId)
            HideChatCallback(state)(umaId)
            awaitUntil { state.status.startsWith("Hide failed: HTTP 404") }
            // After the failed hide, the chat is still in the main list.
            assertTrue(state.chats.any { it.chatId == umaId })
            UnhideChatAction(state)(vicId)
            awaitUntil { state.status.startsWith("Unhide failed: HTTP 404") }
            // Likewise, after the failed unhide, the chat stays marked hidden in the managed list.
            assertTrue(state.managedChats.first { it.chatId == vicId }.isHidden)
        }

    @Test
    fun `every 15 s the list is fetched again, a new chat shows up, and a revoked session signs out`(): Unit =
        DesktopSession(seed(chat("Uma"))).use { session ->
            val state = session.state
            session.signInWithEmailCode()
            val interval = AtomicLong()
            // Replaces the wait between polls: it records the interval the loop asks for, then
            // waits only 50 ms.
            state.chatListPollDelay = { interval.set(it); delay(50) }
            // A separate scope lets finally cancel the endless poll loop even when an assertion
            // fails.
            val poller = CoroutineScope(Dispatchers.Default)
            try {
                poller.launch { pollChats(state) }
                // The chat is added on the backend side only, so just the poll can bring it into
                // the list.
                session.backend.post("/stub/chats", JSONObject().put("email", "sam@example.com").put("title", "Wen").put("session_id", "wa-sam"))
                awaitUntil { "Wen" in session.titles() }
                // Read after at least one poll cycle has run, so the requested 15 s interval has
                // been recorded.
                assertEquals(15_000L, interval.get())
                // Revoking the session makes the next poll sign out: the status changes,
                // authConfig is dropped and the list is cleared.
                session.backend.post("/stub/users/sam@example.com/revoke")
                awaitUntil { state.status == "Signed in elsewhere. Please sign in again." }
                assertNull(state.authConfig)
                assertTrue(state.chats.isEmpty())
            } finally {
                poller.cancel()
            }
        }

    @Test
    fun `the poll refreshes the active category filter and keeps the list when a fetch fails`(): Unit =
        DesktopSession(seed(chat("Uma"), chat("Vic"))).use { session ->
            val state = session.state
            session.signInWithEmailCode()
            SelectCategoryCallback(state)("family")
            awaitUntil { state.selectedCategoryId == "family" }
            // No chat is in this category yet, so the filter starts empty.
            assertTrue(state.categoryChatIds!!.ids.isEmpty())
            state.chatListPollDelay = { delay(50) }
            val poller = CoroutineScope(Dispatchers.Default)
            try {
                poller.launch { pollChats(state) }
                // Changed directly on the backend record, so only the poll's refresh of the active
                // filter can pick it up.
                session.stubChat("Vic").categoryIds.add("family")
                awaitUntil { session.chatId("Vic") in state.categoryChatIds!! }
                val before = state.chats
                // Closing the backend makes every later fetch fail.
                session.backend.close()
                // A fixed 500 ms sleep lets several 50 ms poll cycles run and fail.
                Thread.sleep(500)
                // A failed fetch leaves the list and the sign-in untouched, unlike the revoked
                // session in the previous test.
                assertEquals(before.map { it.chatId }, state.chats.map { it.chatId })
                assertTrue(state.authConfig != null)
            } finally {
                poller.cancel()
            }
        }
}
