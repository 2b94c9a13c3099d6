/*
 * Runs VChatApiClient against a TestServer on loopback under Robolectric. JUnit makes a new
 * instance per test, so each test gets its own server and client, and tearDown closes the socket
 * and shuts the server down. The REST tests call the suspend functions inside runBlocking and read
 * back what the server recorded. The socket test pumps the main looper through until while
 * OkHttp's threads deliver the callbacks. Native graphics mode lets the image test really decode
 * and encode bitmaps.
 */
package com.meldatra.app.network

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.meldatra.app.TestServer
import com.meldatra.app.route
import com.meldatra.app.until
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VChatApiClientTest {
    private val server = TestServer()
    /**
     * The trailing slash checks that setBaseUrl strips it before the paths are appended.
     */
    private val client = VChatApiClient().apply { setBaseUrl(server.url + "/") }

    @After fun tearDown() {
        client.disconnectWebSocket()
        server.stop()
    }

    @Test fun callsCarryTheTokenAndTheirFields() = runBlocking {
        // The fallback answers every route with 200 and {"ok":true}, so every call succeeds
        // without setting routes one by one.
        server.fallback = MockResponse().setBody("""{"ok":true}""")
        client.setAuthToken("tk")
        assertTrue(client.register("a@x.io", "secret1", "Ann", "QUJD").ok)
        client.login("a@x.io", "secret1")
        client.uploadAvatar("QUJD")
        client.updateProfile("Ann", "@ann", "", "newpass")
        client.searchUsers("a b")
        client.listChats()
        client.createChat("Team", "group", "b@x.io", 10)
        client.listMessages(3)
        client.sendMessage(3, "hi", "QUJD", "quoted")
        client.deleteMessage(3, 9)
        // Each request is recorded with its query appended, to check both the order and the
        // encoding of the search term.
        val seen = server.requests.map { it.route + (it.requestUrl!!.encodedQuery?.let { q -> "?$q" } ?: "") }
        assertEquals(listOf(
            "POST /api/auth/register", "POST /api/auth/login", "POST /api/users/me/avatar", "PUT /api/users/me",
            "GET /api/users/search?q=a+b", "GET /api/chats", "POST /api/chats", "GET /api/chats/3/messages",
            "POST /api/chats/3/messages", "DELETE /api/chats/3/messages/9"
        ), seen)
        // Every request, the register call included, carries the token set before it.
        assertTrue(server.requests.all { it.getHeader("Authorization") == "Bearer tk" })
        assertEquals("Ann", server.body("POST /api/auth/register").getString("name"))
        assertEquals("newpass", server.body("PUT /api/users/me").getString("password"))
        assertEquals("b@x.io", server.body("POST /api/chats").getString("peer_email"))
        assertEquals(10, server.body("POST /api/chats").getInt("secret_burn_seconds"))
        val sent = server.body("POST /api/chats/3/messages")
        assertEquals(listOf("hi", "QUJD", "quoted"), listOf(sent.getString("text"), sent.getString("image"), sent.getString("reply_preview")))
    }

    @Test fun failuresComeBackAsErrors() = runBlocking {
        // One route returns a JSON error body and the other a non-JSON body, covering both ways
        // toResult builds its message.
        server.on("POST /api/auth/register", """{"error":"email already exists"}""", 409)
        server.on("GET /api/chats", "<html>oops</html>", 500)
        assertEquals("email already exists", client.register("a@x.io", "secret1", "Ann", "").error)
        val html = client.listChats()
        assertFalse(html.ok)
        assertEquals("服务器错误 500", html.error)
        // Nothing is expected to listen on port 1, so the connection fails and comes back as ok =
        // false rather than an exception.
        client.setBaseUrl("http://127.0.0.1:1")
        assertFalse(client.listChats().ok)
        // An unparsable base makes the request builder throw; call() catches it and returns a
        // non-blank error.
        client.setBaseUrl("not a url")
        assertTrue(client.login("a@x.io", "x").error!!.isNotBlank())
    }

    @Test fun webSocketDeliversEventsAndClosesOnce() {
        val events = mutableListOf<JSONObject>()
        var opened = 0
        var closed = 0
        client.setAuthToken("tk")
        client.connectWebSocket(onEvent = { events.add(it) }, onOpen = { opened++ }, onClose = { closed++ })
        // The test waits for both sides: the client's onOpen and the server's capture of its
        // socket end.
        until { opened == 1 && server.socket != null }
        assertEquals("Bearer tk", server.requests.last().getHeader("Authorization"))
        // The non-JSON frame is dropped, so only the second frame becomes an event.
        server.socket!!.send("not json")
        server.socket!!.send("""{"type":"new_message"}""")
        until { events.isNotEmpty() }
        // The server starts the close. The client's onClosing replies, and its onClosed then runs
        // finish once.
        server.socket!!.close(1000, null)
        until { closed == 1 }
        assertEquals(listOf("new_message"), events.map { it.getString("type") })
        // Waiting and checking again shows that no second onClose follows the first.
        Thread.sleep(100)
        assertEquals(1, closed)

        // A blank base gives "/ws", which cannot be parsed, so onClose runs inside
        // connectWebSocket and the count is 2 with no waiting.
        client.setBaseUrl("")
        client.connectWebSocket(onEvent = {}, onOpen = {}, onClose = { closed++ })
        assertEquals(2, closed)
    }

    @Test fun imagesAreScaledDownToJpeg() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val file = File(context.cacheDir, "big.png")
        // A 3000×1000 PNG decodes with sample 2 to 1500×500, then scales to 1280×426.
        file.outputStream().use { Bitmap.createBitmap(3000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val bytes = Base64.decode(VChatApiClient.compressUriToBase64(context, Uri.fromFile(file)), Base64.DEFAULT)
        // Every JPEG file begins with the bytes FF D8.
        assertEquals(0xFF.toByte() to 0xD8.toByte(), bytes[0] to bytes[1])
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(1280 to 426, decoded.width to decoded.height)
        // A missing file makes openInputStream throw, and the catch returns "".
        assertEquals("", VChatApiClient.compressUriToBase64(context, Uri.fromFile(File(context.cacheDir, "missing.png"))))
    }
}
