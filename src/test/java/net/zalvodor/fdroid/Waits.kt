/*
 * Test helpers: a polling wait and a sender that posts messages to the Gotify stub with an app
 * token.
 */
package net.zalvodor.fdroid

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertTrue
import stubs.GotifyStub

private val sender = OkHttpClient()

fun waitFor(check: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    // Polls every 50 ms for up to 15 seconds, then asserts once more so a timeout fails the test.
    while (!check() && System.currentTimeMillis() < end) Thread.sleep(50)
    assertTrue(check())
}

/** Posts a humhub notice to the Gotify stand-in as an application would. */
fun GotifyStub.send(app: String, eventId: String) {
    val notice = """{"source":"humhub","eventId":"$eventId","url":"https://intranet.example/$eventId"}"""
    val body = """{"title":"Event $eventId","extras":{"zalvodor::notice":$notice}}"""
    // url ends with a slash, so this posts to /message.
    val request = Request.Builder().url(url + "message").header("X-Gotify-Key", app).post(body.toRequestBody())
    sender.newCall(request.build()).execute().close()
}
