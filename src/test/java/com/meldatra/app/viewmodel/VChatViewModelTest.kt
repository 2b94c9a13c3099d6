/*
 * Unit-tests VChatViewModel and LocalStore under Robolectric against a TestServer, covering input
 * checks, image re-encoding, temporary messages replaced by server ones, resending, burn
 * countdowns, reactions, socket events, reconnection, user search, profile edits, sign-out and
 * reset, persistence across instances, and reading damaged stored data. newVm records each view
 * model for tearDown and points it at the server; signedIn logs in with a padded, mixed-case email
 * and waits until the login callback reports success, the connection is up, the chat list is
 * synced and the server holds a socket. picture supplies a PNG file URI, and isJpeg tells whether
 * an uploaded base64 payload was re-encoded as JPEG.
 */
package com.meldatra.app.viewmodel

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.meldatra.app.TestServer
import com.meldatra.app.data.LocalStore
import com.meldatra.app.model.ChatMessage
import com.meldatra.app.model.ChatType
import com.meldatra.app.until
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Shared with AppUiTest; userIdComesFromTheTokenWhenTheServerOmitsIt expects the view model to
 * read user id 7 from this token when the user JSON has no id.
 */
const val TOKEN = "h.eyJ1aWQiOjd9.s"
/**
 * The types include " Secret " with spaces and capitals, and the unknown "weird";
 * loginSyncsServerChats expects SECRET and PRIVATE for them, and chat 1 of type saved to get the
 * id "saved".
 */
const val CHATS = """{"chats":[{"id":3,"name":"Bob","type":"private"},{"id":5,"name":"S","type":" Secret ","secret_burn_seconds":5},
    {"id":6,"name":"X","type":"weird"},{"id":1,"name":"收藏夹","type":"saved"}]}"""

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VChatViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = TestServer()
    /**
     * Every instance is kept, including the second one in stateSurvivesARestart, so tearDown
     * resets them all.
     */
    private val vms = mutableListOf<VChatViewModel>()

    @After fun tearDown() {
        // The instances share the app's stored data, which is why stateSurvivesARestart sees the
        // first instance's state; resetting keeps tests apart.
        vms.forEach { it.resetAllLocalData() }
        server.stop()
    }

    private fun newVm() = VChatViewModel(app).also { vms.add(it); it.updateServerUrl(server.url) }

    private fun signedIn(user: String = """{"id":7,"email":"me@x.io","name":"Me"}"""): VChatViewModel {
        server.on("POST /api/auth/login", """{"token":"$TOKEN","user":$user}""")
        server.on("GET /api/chats", CHATS)
        val vm = newVm()
        // Starts as "-" so that null can only mean the callback ran and reported success.
        var result: String? = "-"
        vm.login(" Me@X.io ", "secret1") { result = it }
        // Chat 6 comes only from the server list, so its presence shows the sync finished.
        until { result == null && vm.onlineConnected && vm.chats.any { it.id == "6" } && server.socket != null }
        return vm
    }

    private fun picture(): String {
        val file = File(app.cacheDir, "pic.png")
        // Writes an 8x8 PNG (the quality argument has no effect for PNG), so a JPEG upload shows
        // the view model re-encoded the picture.
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file).toString()
    }

    /**
     * Checks the first two decoded bytes for 0xFF 0xD8, the JPEG start-of-image marker; PNG data
     * fails.
     */
    private fun isJpeg(base64: String) = Base64.decode(base64, Base64.DEFAULT).let { it[0] == 0xFF.toByte() && it[1] == 0xD8.toByte() }

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun chat(vm: VChatViewModel, id: String) = vm.chats.first { it.id == id }

    @Test fun registerSignsInAndUploadsThePickedImage() {
        server.on("POST /api/auth/register", """{"token":"$TOKEN","user":{"id":7,"email":"ann@x.io","name":"Ann"}}""")
        server.on("POST /api/users/me/avatar", """{"avatar_url":"http://h/a.jpg"}""")
        server.on("GET /api/chats", CHATS)
        val vm = newVm()
        var result: String? = "-"
        vm.register(" Ann ", "Ann@X.io", "secret1", picture()) { result = it }
        until { result == null && vm.onlineConnected }
        assertEquals("ann@x.io", server.body("POST /api/auth/register").getString("email"))
        // The picked image goes in a separate avatar request, as base64 JPEG.
        assertTrue(isJpeg(server.body("POST /api/users/me/avatar").getString("avatar")))
        // The account's avatarUri is the avatar_url from the avatar reply.
        assertEquals("Ann" to "http://h/a.jpg", vm.currentAccount!!.name to vm.currentAccount!!.avatarUri)
        assertEquals(7L, vm.myUserId)
        // The signed-in email is written to LocalStore.
        assertEquals("ann@x.io", LocalStore(app).load().currentUserEmail)
    }

    @Test fun registerAndLoginReportErrors() {
        server.on("POST /api/auth/login", """{"error":"邮箱或密码错误"}""", 401)
        server.on("POST /api/auth/register", """{"error":"boom"}""", 500)
        val vm = newVm()
        val errors = mutableListOf<String?>()
        // These five fail local checks, and the assert comes right after the calls, so their
        // callbacks run before the calls return: blank name, "a@x" without a dot, a 5-character
        // password, "a@", and a blank password.
        vm.register(" ", "a@x.io", "secret1", "") { errors.add(it) }
        vm.register("Ann", "a@x", "secret1", "") { errors.add(it) }
        vm.register("Ann", "a@x.io", "12345", "") { errors.add(it) }
        vm.login("a@", "secret1") { errors.add(it) }
        vm.login("a@x.io", " ") { errors.add(it) }
        assertEquals(listOf("请输入你的名字", "请输入有效的邮箱地址", "密码至少 6 位", "请输入有效的邮箱地址", "请输入密码"), errors)
        vm.login("a@x.io", "wrong1") { errors.add(it) }
        // Waits for both the callback and authBusy to clear before the register call is made.
        until { errors.size == 6 && !vm.authBusy }
        vm.register("Ann", "a@x.io", "secret1", "") { errors.add(it) }
        until { errors.size == 7 }
        // Server errors pass through as their error text: the 401 login message and the 500
        // "boom".
        assertEquals(listOf("邮箱或密码错误", "boom"), errors.drop(5))
        assertNull(vm.currentAccount)
    }

    @Test fun registeringATakenEmailAddsAContact() {
        server.on("POST /api/auth/register", """{"error":"email already exists"}""", 409)
        val vm = newVm()
        var result: String? = null
        vm.register("Bob", "bob@x.io", "secret1", "") { result = it }
        until { result != null }
        // A 409 whose error says "email already exists" is not reported as a failure; the email
        // becomes a contact with handle "@" plus the email.
        assertEquals("邮箱已注册，已添加到联系人", result)
        assertEquals("bob@x.io" to "@bob@x.io", vm.contacts.single().email to vm.contacts.single().handle)
    }

    @Test fun loginSyncsServerChats() {
        val vm = signedIn()
        // Server order is kept, and chat 1 of type saved takes the local id "saved".
        assertEquals(listOf("3", "5", "6", "saved"), vm.chats.map { it.id })
        assertEquals(listOf(ChatType.PRIVATE, ChatType.SECRET, ChatType.PRIVATE, ChatType.SAVED), vm.chats.map { it.type })
        assertEquals(5, chat(vm, "5").secretBurnSeconds)
        assertEquals("me@x.io", vm.currentAccount!!.email)
    }

    @Test fun userIdComesFromTheTokenWhenTheServerOmitsIt() {
        assertEquals(7L, signedIn("""{"email":"me@x.io"}""").myUserId)
    }

    @Test fun createChatLocallyWhenSignedOutAndOnTheServerWhenSignedIn() {
        val offline = newVm()
        val errors = mutableListOf<String?>()
        // Blank name and blank peer give "请输入名称或对方邮箱"; for PRIVATE an invalid peer "bob@" gives
        // "请输入有效的对方邮箱".
        offline.createChat(" ", ChatType.GROUP, " ") { errors.add(it) }
        offline.createChat("", ChatType.PRIVATE, "bob@") { errors.add(it) }
        offline.createChat("Team", ChatType.GROUP) { errors.add(it) }
        assertEquals(listOf("请输入名称或对方邮箱", "请输入有效的对方邮箱", null), errors)
        val local = chat(offline, offline.activeChatId!!)
        // Signed out, the group chat is created only locally: it becomes active and has an empty
        // remoteId.
        assertEquals("Team" to "", local.name to local.remoteId)

        val vm = signedIn()
        server.on("POST /api/chats", """{"chat":{"id":9,"name":"Bob","type":"secret","secret_burn_seconds":10}}""")
        var result: String? = "-"
        vm.createChat("", ChatType.SECRET, "Bob@x.io") { result = it }
        until { result == null }
        val sent = server.body("POST /api/chats")
        // The peer email is lowercased, and the request carries 10 burn seconds although the call
        // passed none.
        assertEquals(listOf("secret", "bob@x.io", "10"), listOf(sent.getString("type"), sent.getString("peer_email"), sent.getString("secret_burn_seconds")))
        assertEquals("9", vm.activeChatId)
        // The handle comes from the peer email, and the burn time from the server reply.
        assertEquals("@bob@x.io" to 10, chat(vm, "9").handle to chat(vm, "9").secretBurnSeconds)
    }

    @Test fun sentTextAndImageAreReplacedByTheServerMessages() {
        val vm = signedIn()
        server.on("POST /api/chats/3/messages", """{"message":{"id":100,"text":"hi","time":"10:00","sender_id":7}}""")
        vm.sendMessage("3", "  hi ", replyPreview = "earlier")
        // The message appears at once with an id starting "tmp_", before the server answers.
        assertTrue(chat(vm, "3").messages.single().id.startsWith("tmp_"))
        until { chat(vm, "3").messages.single().id == "100" }
        assertEquals("earlier", chat(vm, "3").messages.single().replyPreview)
        // The text "  hi " is trimmed before sending, and reply_preview is passed on.
        assertEquals("hi" to "earlier", server.body("POST /api/chats/3/messages").let { it.getString("text") to it.getString("reply_preview") })

        server.on("POST /api/chats/3/messages", """{"message":{"id":101,"text":"","image_url":"/files/p.jpg","sender_id":7}}""")
        idleFor(5)
        vm.sendMessage("3", "", picture())
        until { chat(vm, "3").messages.last().id == "101" }
        assertTrue(isJpeg(server.body("POST /api/chats/3/messages").getString("image")))
        // A relative image_url becomes absolute on the server URL, and an image-only message shows
        // "[图片]" (image) as the chat's last message.
        assertEquals(server.url + "/files/p.jpg", chat(vm, "3").messages.last().imageUri)
        assertEquals("[图片]", chat(vm, "3").lastMessage)
    }

    @Test fun aFailedSendCanBeResent() {
        val vm = signedIn()
        server.on("POST /api/chats/3/messages", """{"error":"down"}""", 500)
        vm.sendMessage("3", "hi")
        until { chat(vm, "3").messages.single().sendFailed }
        server.on("POST /api/chats/3/messages", """{"message":{"id":100,"text":"hi","sender_id":7}}""")
        // Resending uses the failed message's local id; on success the server id 100 replaces it
        // and sendFailed clears.
        vm.resendMessage("3", chat(vm, "3").messages.single().id)
        until { chat(vm, "3").messages.single().id == "100" }
        assertFalse(chat(vm, "3").messages.single().sendFailed)
    }

    @Test fun aSecretMessageCountsDownAndIsDeletedEverywhere() {
        val vm = signedIn()
        server.on("POST /api/chats/5/messages", """{"message":{"id":100,"text":"psst","sender_id":7}}""")
        server.on("DELETE /api/chats/5/messages/100", "{}")
        vm.sendMessage("5", "psst")
        until { chat(vm, "5").messages.single().id == "100" }
        idleFor(2000)
        // With a 5 s burn, two seconds on the clock leave 3 s; after five in total the message is
        // removed locally and a DELETE follows.
        assertEquals(3, chat(vm, "5").messages.single().burnLeftSeconds)
        idleFor(3000)
        assertTrue(chat(vm, "5").messages.isEmpty())
        until { server.count("DELETE /api/chats/5/messages/100") == 1 }
    }

    @Test fun reactionsAddUp() {
        val vm = newVm()
        vm.sendMessage("saved", "note")
        val id = chat(vm, "saved").messages.single().id
        vm.addReaction("saved", id, "👍")
        vm.addReaction("saved", id, "👍")
        // Two identical reactions add up to a count of 2 on one key; no server is involved in the
        // saved chat.
        assertEquals(mapOf("👍" to 2), chat(vm, "saved").messages.single().reactions)
    }

    @Test fun deletingASentMessageDeletesItOnTheServer() {
        val vm = signedIn()
        server.on("GET /api/chats/3/messages", """{"messages":[{"id":100,"text":"a","sender_id":8},{"id":101,"text":"b","sender_id":7}]}""")
        server.on("DELETE /api/chats/3/messages/100", "{}")
        vm.openChat("3")
        until { chat(vm, "3").messages.size == 2 }
        vm.deleteMessage("3", "100")
        // The message is gone at once, before the DELETE request has been counted.
        assertEquals(listOf("101"), chat(vm, "3").messages.map { it.id })
        until { server.count("DELETE /api/chats/3/messages/100") == 1 }
    }

    @Test fun socketEventsAddAndRemoveMessages() {
        val vm = signedIn()
        // The two pushes place chat_id differently, inside payload and at the top level; both must
        // land in chat 3.
        server.socket!!.send("""{"type":"new_message","payload":{"chat_id":3,"id":200,"text":"","image_url":"img/a.png","sender_id":8}}""")
        server.socket!!.send("""{"type":"new_message","chat_id":3,"payload":{"id":201,"text":"yo","image_url":"https://cdn/b.png","sender_id":8}}""")
        until { chat(vm, "3").messages.size == 2 }
        // The relative image URL is resolved against the server, the absolute one kept as is.
        assertEquals(listOf(server.url + "/img/a.png", "https://cdn/b.png"), chat(vm, "3").messages.map { it.imageUri })
        // Both messages are from sender 8, so they count as unread until openChat clears them.
        assertEquals(2, vm.totalUnread())
        vm.openChat("3")
        assertEquals(0, vm.totalUnread())
        // delete_message takes chat_id from the top level and message_id from the payload.
        server.socket!!.send("""{"type":"delete_message","chat_id":3,"payload":{"message_id":200}}""")
        until { chat(vm, "3").messages.map { it.id } == listOf("201") }
    }

    @Test fun aClosedSocketReconnectsAndForegroundResyncs() {
        val vm = signedIn()
        // Chat syncs counted before the close, so the later check asks for at least two more.
        val synced = server.count("GET /api/chats")
        server.socket!!.close(1000, null)
        until { !vm.onlineConnected }
        // After the close, two seconds on the clock let the reconnect run, shown by a second GET
        // /ws.
        idleFor(2000)
        until { vm.onlineConnected && server.count("GET /ws") == 2 }
        vm.onAppForeground()
        until { server.count("GET /api/chats") >= synced + 2 }
    }

    @Test fun searchListsServerUsers() {
        val vm = signedIn()
        server.on("GET /api/users/search", """{"users":[{"id":8,"email":"bob@x.io","name":"","avatar_url":"/b.png"},"junk"]}""")
        vm.searchUsers(" bo ")
        // The search runs only after the clock moves 300 ms.
        idleFor(300)
        until { vm.userSearchResults.isNotEmpty() && !vm.searching }
        val bob = vm.userSearchResults.single()
        // The "junk" entry is skipped; a blank name falls back to the email, and the relative
        // avatar URL is resolved against the server.
        assertEquals(listOf("bob@x.io", server.url + "/b.png"), listOf(bob.name, bob.avatarUrl))
        vm.searchUsers("")
        // An empty query clears the results at once, without waiting.
        assertTrue(vm.userSearchResults.isEmpty())

        server.on("POST /api/chats", """{"chat":{"id":9,"name":"Bob","type":"private"}}""")
        vm.startChatWithUser(bob)
        until { vm.activeChatId == "9" }
        assertEquals("@bob@x.io", chat(vm, "9").handle)
    }

    @Test fun updateProfileChecksItsFieldsAndSyncsWithTheServer() {
        val vm = signedIn()
        // updateProfile returns its error text directly: a blank name, then a new password under 6
        // characters.
        assertEquals("名字不能为空", vm.updateProfile(" ", "", "", ""))
        assertEquals("新密码至少 6 位", vm.updateProfile("Me", "", "", "123"))
        server.on("PUT /api/users/me", """{"user":{"name":"Neo","handle":"@neo","avatar_url":"/files/n.jpg"}}""")
        assertNull(vm.updateProfile("Neo ", "@neo", picture(), "newpass"))
        until { vm.currentAccount!!.avatarUri == server.url + "/files/n.jpg" }
        val sent = server.body("PUT /api/users/me")
        // The name "Neo " is trimmed before sending; the password and a JPEG avatar go in the same
        // PUT.
        assertEquals(listOf("Neo", "newpass"), listOf(sent.getString("name"), sent.getString("password")))
        assertTrue(isJpeg(sent.getString("avatar")))
    }

    @Test fun signOutKeepsAccountsAndResetClearsEverything() {
        val vm = signedIn()
        vm.toggleDarkMode(true)
        vm.addContact("Bob", "bob")
        vm.signOut()
        assertNull(vm.currentAccount)
        // Sign-out leaves only the saved chat in memory, while the stored account stays under its
        // email.
        assertEquals(listOf("saved"), vm.chats.map { it.id })
        assertEquals(setOf("me@x.io"), LocalStore(app).load().accounts.keys)
        vm.resetAllLocalData()
        // Reset also clears contacts and sets dark mode back to off.
        assertTrue(vm.accounts.isEmpty() && vm.contacts.isEmpty() && !vm.darkMode)
        assertTrue(LocalStore(app).load().accounts.isEmpty())
    }

    @Test fun stateSurvivesARestart() {
        val vm = signedIn()
        vm.togglePin("3")
        vm.updateGlassBlur(33f)
        vm.addContact("Bob", "", "")
        // A new instance on the same app context reads everything back from LocalStore, including
        // the server URL, without newVm.
        val again = VChatViewModel(app).also { vms.add(it) }
        assertEquals(server.url, again.serverUrl)
        assertEquals("me@x.io", again.currentAccount!!.email)
        assertEquals(33f, again.glassBlurDp)
        assertTrue(chat(again, "3").pinned)
        assertEquals("Bob", again.contacts.single().name)
        assertEquals(7L, again.myUserId)
    }

    @Test fun burnTimerCycles() {
        val vm = newVm()
        vm.createChat("S", ChatType.SECRET)
        val id = vm.activeChatId!!
        val seen = (1..4).map { vm.cycleBurnTimer(id); chat(vm, id).secretBurnSeconds }
        // Starting from a new secret chat, four cycles give 30, 0, 5 and 10 seconds.
        assertEquals(listOf(30, 0, 5, 10), seen)
        // The first chat, taken here to be the new secret chat, is set to 15, which is not one of
        // the steps; cycling from it gives 0.
        vm.chats[0] = vm.chats[0].copy(secretBurnSeconds = 15)
        vm.cycleBurnTimer(id)
        assertEquals(0, chat(vm, id).secretBurnSeconds)
    }

    @Test fun localStoreFallsBackOnBadData() {
        val prefs = app.getSharedPreferences("vchat_local_store_v1", 0)
        // Writes malformed JSON under the key LocalStore reads; loading falls back to defaults,
        // such as 28 for the glass blur.
        prefs.edit().putString("snapshot", "{not json").commit()
        assertEquals(28f, LocalStore(app).load().glassBlurDp)
        prefs.edit().putString("snapshot", """{"accounts":{"a@x.io":{"name":"A"}},"chats":[{"id":"c","type":"NOPE",
            "messages":[{"id":"m","reactions":{"x":"many"}}]}],"contacts":[{"name":"B"}]}""").commit()
        val snap = LocalStore(app).load()
        assertEquals("a@x.io", snap.accounts.getValue("a@x.io").email)
        // The unknown type "NOPE" becomes PRIVATE, and a missing colour takes the default the test
        // expects, both for the chat and for the contact.
        assertEquals(ChatType.PRIVATE to 0xFF2481CC, snap.chats.single().type to snap.chats.single().colorHex)
        // Missing message fields take defaults, and the non-numeric reaction count "many" becomes
        // 0.
        assertEquals(ChatMessage("m", "", "", reactions = mapOf("x" to 0)), snap.chats.single().messages.single())
        assertEquals(0xFF2481CC, snap.contacts.single().colorHex)
    }
}
