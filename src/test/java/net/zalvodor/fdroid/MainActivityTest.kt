/*
 * Robolectric tests of MainActivity against local Gotify and site servers, from enrollment to the
 * shown notification. launch sets a session cookie for both enrollment URLs, creates the activity,
 * checks it loaded the home page, fires onPageFinished by hand and expects two POSTs at the site.
 * A valid session leads to enrollment and a live notification; an expired one leaves Gotify
 * untouched apart from the test's own post.
 */
package net.zalvodor.fdroid

import android.app.NotificationManager
import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.GotifyStub
import stubs.SiteStub

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The site stub hands out Gotify client tokens, so it takes the Gotify stub and is started
     * after it.
     */
    private val gotify = GotifyStub().apply { start() }
    private val site = SiteStub(gotify).apply { start() }
    private val app = gotify.newApp()
    private val notifications = shadowOf(
        RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    )

    @After
    fun tearDown() {
        site.close()
        gotify.close()
    }

    /** Logs in to both sites with [session], starts the app and reports the first page finished. */
    private fun launch(session: String) = Robolectric.buildActivity(MainActivity::class.java).also { activity ->
        PushRealm.values().forEach { CookieManager.getInstance().setCookie(it.enrollUrl, "session=$session") }
        val web = activity.setup().get().requireViewById<WebView>(R.id.site_webview)
        assertEquals("https://intranet.example/", shadowOf(web).lastLoadedUrl)
        shadowOf(web).webViewClient.onPageFinished(web, "https://intranet.example/")
        assertEquals(listOf("POST", "POST"), List(2) { site.takeRequest()?.method })
    }

    @Test
    fun loggedInStartEnrollsBothRealmsAndShowsPush() {
        val activity = launch(site.openSession())
        // Two GET /message requests show both realms enrolled and began their catch-up before the
        // live message is sent.
        waitFor { gotify.requests.count { it == "GET /message" } == 2 }
        gotify.send(app, "7")
        waitFor { notifications.allNotifications.isNotEmpty() }
        // The pause gives any duplicate time to arrive, so single() proves the notice is shown
        // once.
        Thread.sleep(300)
        val shown = notifications.allNotifications.single()
        assertEquals("Event 7", shown.extras.getString("android.text"))
        assertEquals("https://intranet.example/7", shadowOf(shown.contentIntent).savedIntent.dataString)
        activity.destroy()
    }

    @Test
    fun expiredSessionEnrollsNothing() {
        val activity = launch("expired")
        gotify.send(app, "7")
        Thread.sleep(300)
        // Only the test's own post reached Gotify: no message list and no stream, since both
        // enrollments were refused.
        assertEquals(listOf("POST /message"), gotify.requests)
        assertEquals(0, notifications.size())
        activity.destroy()
    }
}
