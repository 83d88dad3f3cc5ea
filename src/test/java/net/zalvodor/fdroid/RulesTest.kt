/*
 * Plain JUnit checks of pure rules: source to realm mapping, the catch-up cursor, the notice
 * ledger and stream request building.
 */
package net.zalvodor.fdroid

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    private fun notice(id: String) = PushNotice("humhub", id, "https://intranet.example/", id, 0)

    @Test
    fun realmOfSource() {
        assertEquals(
            listOf(PushRealm.HUMHUB, PushRealm.FRIENDICA, PushRealm.FRIENDICA),
            MessageSource.values().map { PushRealm.of(it) }
        )
    }

    @Test
    fun nextCursor() {
        val notice = { id: Int -> """{"id":$id,"extras":{"zalvodor::notice":{"source":"humhub","eventId":"$id"}}}""" }
        val body = """{"messages":[${notice(3)},{"id":2},${notice(1)}]}"""
        // Primed jumps to the highest id, 3, and must not call deliver.
        assertEquals(3L, GotifyCatchUp.nextCursor(body, 0, true) { error("primed delivers nothing") })
        val delivered = mutableListOf<String>()
        // 1 is shown, 2 is no notice, 3 fails: the cursor stops before 3.
        assertEquals(2L, GotifyCatchUp.nextCursor(body, 0, false) { delivered.add(it.eventId); it.eventId == "1" })
        // From cursor 2 only message 3 is left, and this time delivery succeeds, so the cursor
        // reaches 3.
        assertEquals(3L, GotifyCatchUp.nextCursor(body, 2, false) { delivered.add(it.eventId) })
        // 3 appears twice because the refused attempt was recorded before the successful one.
        assertEquals(listOf("1", "3", "3"), delivered)
        // A body that is not JSON gives null rather than a cursor.
        assertNull(GotifyCatchUp.nextCursor("<html>", 0, false) { true })
    }

    @Test
    fun ledgerSavesOnlyShownNoticesAndForgetsTheOldest() {
        var saved = emptySet<String>()
        var display = false
        val ledger = PushNoticeLedger({ saved }, { saved = it }, { display })
        // With display off the notice is refused and nothing is saved.
        assertFalse(ledger.accept(notice("0")))
        assertEquals(emptySet<String>(), saved)
        display = true
        (0..512).forEach { assertTrue(ledger.accept(notice("$it"))) }
        // 513 distinct notices, 0 through 512, were accepted; 512 is now a duplicate and refused.
        assertFalse(ledger.accept(notice("512")))
        // The saved set is capped at 512, so the oldest, 0, is no longer known.
        assertEquals(512, saved.size)
        assertFalse(ledger.known(notice("0")))
    }

    @Test
    fun buildRequestRefusesWhatCannotStream() {
        // ftp is not an http scheme, so toHttpUrlOrNull gives null.
        assertNull(GotifyStreamTransport.buildRequest("ftp://push.example", "token"))
        // A string without a scheme does not parse as an HttpUrl either.
        assertNull(GotifyStreamTransport.buildRequest("push.example", "token"))
        assertNull(GotifyStreamTransport.buildRequest("https://push.example", " "))
        assertEquals("https://push.example/stream", GotifyStreamTransport.buildRequest("https://push.example/", "t")?.url.toString())
    }
}
