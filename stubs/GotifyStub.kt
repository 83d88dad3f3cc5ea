// Stand-in for a Gotify server, on MockWebServer, for the tests and the start; not Gotify itself.
// Client and app tokens, revoke (closing the client's streams), POST /message (next id, pushed to
// every open /stream), GET /message?limit=N newest first; a missing or unknown token gets 401.
package stubs

import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class GotifyStub : Dispatcher() {
    private val server = MockWebServer()
    private val clients = mutableMapOf<String, MutableList<WebSocket>>()
    private val apps = mutableSetOf<String>()
    private val messages = mutableListOf<JSONObject>()
    private var tokens = 0

    /** "METHOD /path" of every request, refused ones included. */
    val requests = CopyOnWriteArrayList<String>()

    val url: String get() = server.url("/").toString()

    fun start() = server.apply { dispatcher = this@GotifyStub }.start()

    fun close() = server.shutdown()

    @Synchronized
    fun newClient(): String = "C${++tokens}".also { clients[it] = mutableListOf() }

    @Synchronized
    fun newApp(): String = "A${++tokens}".also { apps += it }

    @Synchronized
    fun revoke(client: String) = clients.remove(client)?.forEach { it.close(1000, "revoked") }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val token = request.getHeader("X-Gotify-Key")
        val url = request.requestUrl!!
        val call = "${request.method} ${url.encodedPath}"
        requests += call
        return when {
            call == "POST /message" && token in apps -> {
                // Gotify answers 400 to a message without a message text and adds appid and date;
                // this stub takes any JSON body and only adds the next id.
                val message = JSONObject(request.body.readUtf8()).put("id", messages.size + 1)
                messages += message
                clients.values.flatten().forEach { it.send(message.toString()) }
                MockResponse().setBody(message.toString())
            }
            call == "GET /message" && token in clients -> {
                val limit = url.queryParameter("limit")?.toInt() ?: 100
                // Gotify also returns a paging object and honours since; this stub ignores since
                // and returns only the newest limit messages.
                val page = JSONArray(messages.reversed().take(limit))
                MockResponse().setBody(JSONObject().put("messages", page).toString())
            }
            url.encodedPath == "/stream" && token in clients -> MockResponse().withWebSocketUpgrade(stream(token!!))
            else -> MockResponse().setResponseCode(401)
        }
    }

    private fun stream(token: String) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@GotifyStub) { clients[token]?.add(webSocket) ?: webSocket.close(1000, "revoked") }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
            forget(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = forget(webSocket)
    }

    @Synchronized
    private fun forget(webSocket: WebSocket) = clients.values.forEach { it.remove(webSocket) }
}
