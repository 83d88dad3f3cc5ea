/*
 * Turns a Gotify message list into delivered notices and a new cursor, and parses single messages
 * for both this catch-up and the live stream in GotifyStreamTransport. nextCursor keeps only ids
 * above previous, sorted ascending, and returns the highest id handled so far.
 */
package net.zalvodor.fdroid

import org.json.JSONObject

/** Le rattrapage de ce que le flux a manqué, et le lecteur de message Gotify commun aux deux. */
object GotifyCatchUp {

    /** Messages above [previous], oldest first; a [primed] realm only skips its backlog. */
    fun nextCursor(
        body: String,
        previous: Long,
        primed: Boolean,
        deliver: (PushNotice) -> Boolean
    ): Long? {
        // Any JSON error, such as a non-JSON body or a message without a numeric id, makes the
        // whole call return null instead of a cursor; ids 3, 2, 1 above 0 come out as 1, 2, 3.
        val messages = runCatching {
            val items = JSONObject(body).getJSONArray("messages")
            (0 until items.length()).map { items.getJSONObject(it) }
                .filter { it.getLong("id") > previous }
                .sortedBy { it.getLong("id") }
        }.getOrNull() ?: return null
        // A primed realm jumps to the newest id without delivering anything; with no newer
        // messages it keeps previous.
        if (primed) return messages.lastOrNull()?.getLong("id") ?: previous
        var cursor = previous
        for (message in messages) {
            // A failed delivery stops the cursor before it, so the message comes back next time.
            val notice = notice(message)
            // Messages without a notice extra still advance the cursor: with 1 shown, 2 plain and
            // 3 refused, the result is 2.
            if (notice != null && !deliver(notice)) break
            cursor = message.getLong("id")
        }
        return cursor
    }

    /** Un message Gotify sans l'extra `zalvodor::notice`, sa source ou son eventId, n'est pas une notification. */
    fun notice(message: JSONObject): PushNotice? {
        // optString gives an empty string for a missing key, so an empty source or eventId counts
        // as absent, while url and title may stay empty.
        val extra = message.optJSONObject("extras")?.optJSONObject("zalvodor::notice") ?: return null
        val source = extra.optString("source").ifEmpty { return null }
        val eventId = extra.optString("eventId").ifEmpty { return null }
        return PushNotice(
            source,
            eventId,
            extra.optString("url"),
            message.optString("title"),
            message.optLong("id")
        )
    }
}
