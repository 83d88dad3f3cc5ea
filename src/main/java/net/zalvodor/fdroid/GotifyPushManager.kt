/*
 * Keeps a Gotify server and token for each realm in private shared preferences, and runs one
 * stream transport for every realm whose stored values build a valid request. All streams share
 * one OkHttp client and pass notices into a single ledger, which persists its delivered identities
 * under one preference key. A stream callback schedules a catch-up fetch that pulls recent
 * messages over HTTP and advances a stored per-realm cursor. start and stop lock on the instance,
 * and start tears down any previous streams first. store and clear only edit preferences, so
 * running streams pick up changes on the next start.
 */
package net.zalvodor.fdroid

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.ScheduledExecutorService
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Owns one [GotifyStreamTransport] for each configured Gotify realm.
 * All realms feed the same local ledger.
 */
class GotifyPushManager internal constructor(
    context: Context,
    private val scheduler: ScheduledExecutorService,
    private val notify: (PushNotice) -> Boolean,
    private val onCredentialsLost: () -> Unit = {}
) {
    private val prefs = context.getSharedPreferences("zalvodor_push", Context.MODE_PRIVATE)
    private val ledger = PushNoticeLedger(
        {
            // The ledger loads identities from one newline-joined string into an insertion-ordered
            // set. Empty pieces are dropped, and a missing key gives an empty set.
            prefs.getString(KEY_DELIVERED_ORDER, null)
                ?.split('\n')
                ?.filter { it.isNotEmpty() }
                ?.toCollection(linkedSetOf())
                ?: linkedSetOf()
        },
        { identities ->
            prefs.edit()
                .putString(KEY_DELIVERED_ORDER, identities.joinToString("\n"))
                .apply()
        },
        notify
    )
    private val streams = mutableMapOf<PushRealm, GotifyStreamTransport>()
    private var client: OkHttpClient? = null

    fun credentials(realm: PushRealm): PushCredentials? {
        val server = prefs.getString(KEY_SERVER + realm.key, null) ?: return null
        val token = prefs.getString(KEY_TOKEN + realm.key, null) ?: return null
        val credentials = PushCredentials(server, token)
        // Stored values only count as credentials if the transport can build a request from them,
        // so configuredRealms and start skip realms with malformed values.
        return credentials.takeIf { GotifyStreamTransport.buildRequest(server, token) != null }
    }

    fun configuredRealms(): Set<PushRealm> = PushRealm.values()
        .filter { credentials(it) != null }
        .toSet()

    // A new server or token resets the primed flag and drops the cursor, so the next catch-up
    // starts fresh; commit writes before returning.
    fun store(realm: PushRealm, credentials: PushCredentials) {
        prefs.edit()
            .putString(KEY_SERVER + realm.key, credentials.server)
            .putString(KEY_TOKEN + realm.key, credentials.token)
            .putBoolean(KEY_PRIMED + realm.key, false)
            .remove(KEY_CURSOR + realm.key)
            .commit()
    }

    // Only the server and token are removed; the cursor and primed flag stay until the next store.
    fun clear(realm: PushRealm) {
        prefs.edit()
            .remove(KEY_SERVER + realm.key)
            .remove(KEY_TOKEN + realm.key)
            .commit()
    }

    // Returns false, and shuts down the unused client, when no realm yields a request.
    fun start(): Boolean = synchronized(this) {
        stopLocked()
        val readerClient = GotifyStreamTransport.newClient()
        for (realm in PushRealm.values()) {
            val credentials = credentials(realm) ?: continue
            val request = GotifyStreamTransport.buildRequest(
                credentials.server,
                credentials.token
            ) ?: continue
            val stream = GotifyStreamTransport(
                request,
                readerClient,
                scheduler,
                { notice -> ledger.accept(notice) },
                {
                    // runCatching swallows a rejected submission, for example once the scheduler
                    // has been shut down.
                    runCatching { scheduler.execute { catchUp(realm, request, readerClient) } }
                },
                {
                    // This callback removes the realm's credentials before notifying the owner, so
                    // a later start skips that realm.
                    clear(realm)
                    runCatching { onCredentialsLost() }
                }
            )
            streams[realm] = stream
            stream.start()
        }
        if (streams.isEmpty()) {
            shutdown(readerClient)
            false
        } else {
            client = readerClient
            true
        }
    }

    fun stop() = synchronized(this) { stopLocked() }

    private fun stopLocked() {
        streams.values.forEach(GotifyStreamTransport::stop)
        streams.clear()
        client?.let(::shutdown)
        client = null
    }

    private fun shutdown(client: OkHttpClient) {
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
    }

    // Fetches up to 100 recent messages, hands the unseen ones to the ledger
    // and stores the resulting cursor for the realm.
    private fun catchUp(
        realm: PushRealm,
        request: Request,
        client: OkHttpClient
    ) {
        runCatching {
            val url = request.url.newBuilder()
                .encodedPath("/message")
                .addQueryParameter("limit", "100")
                .build()
            val catchUpRequest = Request.Builder()
                .url(url)
                .header("X-Gotify-Key", request.header("X-Gotify-Key") ?: return)
                .get()
                .build()
            // use closes the response; a failed status or empty body ends the catch-up without
            // touching the cursor.
            val body = client.newCall(catchUpRequest).execute().use { response ->
                if (!response.isSuccessful) return
                response.body?.string() ?: return
            }
            val previous = prefs.getLong(KEY_CURSOR + realm.key, 0L)
            // The value passed is true until a catch-up has stored a cursor since the last store.
            val primed = !prefs.getBoolean(KEY_PRIMED + realm.key, false)
            // accept runs only for notices the ledger does not already know.
            val cursor = GotifyCatchUp.nextCursor(body, previous, primed) { notice ->
                ledger.known(notice) || ledger.accept(notice)
            }
            // A null cursor leaves both the stored cursor and the primed flag unchanged.
            if (cursor != null) {
                prefs.edit()
                    .putLong(KEY_CURSOR + realm.key, cursor)
                    .putBoolean(KEY_PRIMED + realm.key, true)
                    .apply()
            }
        }
    }

    private companion object {
        /**
         * Each per-realm key is the prefix followed by realm.key, so every realm keeps separate
         * entries in the same preferences file.
         */
        const val KEY_SERVER = "server_"
        const val KEY_TOKEN = "token_"
        const val KEY_CURSOR = "cursor_"
        const val KEY_PRIMED = "primed_"
        const val KEY_DELIVERED_ORDER = "delivered_order"
    }
}
