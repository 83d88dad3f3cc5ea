/*
 * Keeps one WebSocket to a Gotify stream open and hands each parsed notice to onNotice. start
 * opens a socket and remembers it; the listener's close and failure callbacks come back through
 * the synchronized reconnect and unauthorized, which act only while the transport is not stopped
 * and the socket is still the current one. A retry reschedules start five seconds later on the
 * shared scheduler, while stop is final: after it start does nothing.
 */
package net.zalvodor.fdroid

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Lit le flux `/stream` d'un serveur Gotify par WebSocket. Un refus 401 arrête le flux ;
 * toute autre coupure le rouvre plus tard par [scheduler].
 */
class GotifyStreamTransport(
    private val request: Request,
    private val client: OkHttpClient,
    private val scheduler: ScheduledExecutorService,
    private val onNotice: (PushNotice) -> Unit,
    private val onOpen: () -> Unit,
    private val onUnauthorized: () -> Unit
) {
    /**
     * Once set it is never cleared, so each instance has a single lifetime.
     */
    private var stopped = false
    /**
     * The newest socket; callbacks from any older socket fail the identity check and are ignored.
     */
    private var socket: WebSocket? = null
    private var retry: ScheduledFuture<*>? = null

    @Synchronized
    fun start() {
        if (stopped) return
        socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = onOpen()

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Frames that are not JSON or carry no notice extra are dropped; onNotice runs on
                // OkHttp's listener thread.
                runCatching { GotifyCatchUp.notice(JSONObject(text)) }.getOrNull()?.let(onNotice)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answering the server's close lets onClosed follow, which then schedules the
                // retry.
                webSocket.close(code, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = reconnect(webSocket)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // Only a handshake answered with 401 ends the stream; network errors and other
                // codes retry.
                if (response?.code == 401) unauthorized(webSocket) else reconnect(webSocket)
            }
        })
    }

    @Synchronized
    fun stop() {
        stopped = true
        // cancel(false) does not interrupt a start already running, and a start run afterwards
        // returns at once because stopped is set.
        retry?.cancel(false)
        // 1000 is the normal-closure code; the onClosed that follows finds stopped set and does
        // not reconnect.
        socket?.close(1000, null)
    }

    @Synchronized
    private fun unauthorized(webSocket: WebSocket) {
        if (stopped || webSocket !== socket) return
        // The token is refused for good: no reconnect, the owner clears the realm.
        stopped = true
        onUnauthorized()
    }

    @Synchronized
    private fun reconnect(webSocket: WebSocket) {
        if (stopped || webSocket !== socket) return
        // Once the scheduler is shut down, schedule throws RejectedExecutionException and
        // runCatching leaves retry null, so no further attempt is made.
        retry = runCatching {
            scheduler.schedule(::start, RETRY_SECONDS, TimeUnit.SECONDS)
        }.getOrNull()
    }

    companion object {
        private const val RETRY_SECONDS = 5L

        /** No read timeout for long-lived streams; pings find dead connections. */
        fun newClient(): OkHttpClient = OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(30, TimeUnit.SECONDS)
            .build()

        /**
         * Gives null for a blank token or a server that does not parse as an http or https URL;
         * stream is added as a path segment, so a server ending in a slash gives .../stream.
         */
        fun buildRequest(server: String, token: String): Request? {
            if (token.isBlank()) return null
            val url = server.toHttpUrlOrNull() ?: return null
            return Request.Builder()
                .url(url.newBuilder().addPathSegment("stream").build())
                .header("X-Gotify-Key", token)
                .build()
        }
    }
}
