/*
 * Test helpers: a scripted chat server on 127.0.0.1 (each route answers what the test set, every
 * request is kept, /ws upgrades to a socket the test can push on), and a wait that runs the main
 * looper, through which the replies from OkHttp's threads come back.
 */
package com.meldatra.app

import android.os.Looper
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class TestServer : Dispatcher() {
    private val server = MockWebServer().also { it.dispatcher = this; it.start() }
    val url: String = server.url("/").toString().trimEnd('/')
    private val routes = ConcurrentHashMap<String, MockResponse>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    @Volatile var socket: WebSocket? = null
    var fallback: MockResponse = MockResponse().setResponseCode(404).setBody("""{"error":"no route"}""")

    fun on(route: String, json: String, code: Int = 200) {
        routes[route] = MockResponse().setResponseCode(code).setBody(json)
    }

    fun count(route: String) = requests.count { it.route == route }

    /** The JSON body of the last request on that route. */
    fun body(route: String) = JSONObject(requests.last { it.route == route }.body.clone().readUtf8())

    override fun dispatch(request: RecordedRequest): MockResponse {
        requests.add(request)
        if (request.route == "GET /ws") return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { socket = webSocket }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
        })
        return routes[request.route] ?: fallback
    }

    fun stop() {
        socket?.close(1000, null)
        runCatching { server.shutdown() }
    }
}

val RecordedRequest.route: String get() = method + " " + requestUrl!!.encodedPath

/** Runs the main looper until cond holds, for at most about ten seconds. */
fun until(cond: () -> Boolean) {
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        Thread.sleep(10)
    }
    throw AssertionError("condition not met in time")
}
