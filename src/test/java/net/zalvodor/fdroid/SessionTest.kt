/*
 * Tests SessionHttp and SessionEnrollTransport against the site stub, with cookies kept in the
 * WebView CookieManager. They check that requests replay the stored session cookie, that a new
 * Set-Cookie is saved, and which URLs give null instead of a reply.
 */
package net.zalvodor.fdroid

import android.webkit.CookieManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.GotifyStub
import stubs.SiteStub

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val gotify = GotifyStub().apply { start() }
    private val site = SiteStub(gotify).apply { start() }
    private val cookies = CookieManager.getInstance()

    @After
    fun tearDown() {
        site.close()
        gotify.close()
    }

    @Test
    fun getReplaysTheSessionAndKeepsTheNewCookie() {
        val session = "session=${site.openSession()}"
        cookies.setCookie("https://intranet.example/", session)
        val reply = SessionHttp().get("https://intranet.example/index.php")
        assertEquals(SessionHttp.Reply(200, "<html><body>/index.php</body></html>"), reply)
        assertEquals(session, site.takeRequest()!!.getHeader("Cookie"))
        // The stub answers each GET with a fresh session, which must replace the stored cookie.
        assertNotEquals(session, cookies.getCookie("https://intranet.example/"))

        // Plain http, an unknown host and a host with no cookie yet are all expected to give null.
        assertNull(SessionHttp().get("http://intranet.example/"))
        assertNull(SessionHttp().get("https://other.example/"))
        assertNull(SessionHttp().get("https://social.example/"))
        cookies.setCookie("https://social.example/", "session=expired")
        // With an unknown session the redirect comes back as a 302 reply with an empty body rather
        // than being followed.
        assertEquals(SessionHttp.Reply(302, ""), SessionHttp().get("https://social.example/"))
    }

    @Test
    fun enrollPostsTheDeviceUnderTheSession() {
        cookies.setCookie("https://social.example/", "session=${site.openSession()}")
        val reply = SessionEnrollTransport().post(PushRealm.FRIENDICA.enrollUrl, "Pixel 9")
        assertEquals(gotify.url, JSONObject(reply!!.body).getString("server"))
        val request = site.takeRequest()!!
        // The device name is sent form-encoded, the space becoming +.
        assertEquals("device=Pixel+9", request.body.readUtf8())
        assertEquals("enroll", request.getHeader("X-ZalvoDor-App"))

        // With no session for its host, and for a host outside both realms, no reply is expected.
        assertNull(SessionEnrollTransport().post(PushRealm.HUMHUB.enrollUrl, "x"))
        assertNull(SessionEnrollTransport().post("https://other.example/pushgotify", "x"))
    }
}
