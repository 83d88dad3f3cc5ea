/*
 * Tests GotifyPushManager against the Gotify stub with one HUMHUB realm, recording shown eventIds
 * and how many times the realm is lost. startAndCatchUp stores credentials, starts push, waits for
 * the first message list request and then drains the scheduler, so the catch-up has finished
 * before each test goes on.
 */
package net.zalvodor.fdroid

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.GotifyStub

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val gotify = GotifyStub().apply { start() }
    private val app = gotify.newApp()
    private val client = gotify.newClient()
    private val shown = CopyOnWriteArrayList<String>()
    private var lost = 0
    private val scheduler = Executors.newSingleThreadScheduledExecutor()
    private val push = GotifyPushManager(RuntimeEnvironment.getApplication(), scheduler, { shown.add(it.eventId) }, { lost++ })

    @After
    fun tearDown() {
        push.stop()
        scheduler.shutdownNow()
        gotify.close()
    }

    private fun startAndCatchUp() {
        push.store(PushRealm.HUMHUB, PushCredentials(gotify.url, client))
        push.start()
        waitFor { "GET /message" in gotify.requests }
        // An empty task submitted and awaited runs only after every task already queued on the
        // single thread.
        scheduler.submit {}.get()
    }

    @Test
    fun livePushShowsEachNoticeOnce() {
        startAndCatchUp()
        gotify.send(app, "1")
        // The same eventId sent twice must be shown once; the transport passes every frame on, so
        // this rests on the manager.
        gotify.send(app, "1")
        gotify.send(app, "2")
        waitFor { "2" in shown }
        assertEquals(listOf("1", "2"), shown)
    }

    @Test
    fun catchUpSkipsTheBacklogThenDeliversWhatWasMissed() {
        // Posted before start, so it is backlog that the first catch-up is expected to skip.
        gotify.send(app, "old")
        startAndCatchUp()
        push.stop()
        gotify.send(app, "missed")
        push.start()
        waitFor { "missed" in shown }
        assertEquals(listOf("missed"), shown)
    }

    @Test
    fun revokedTokenClearsTheRealmWithoutRetrying() {
        startAndCatchUp()
        gotify.revoke(client)
        waitFor { lost == 1 }
        assertEquals(emptySet<PushRealm>(), push.configuredRealms())
        // The revoked socket is closed normally, so one retry runs after five seconds and its 401
        // clears the realm; six more seconds show there is no third stream request.
        Thread.sleep(6_000)
        assertEquals(listOf(1, 2), listOf(lost, gotify.requests.count { it == "GET /stream" }))
    }
}
