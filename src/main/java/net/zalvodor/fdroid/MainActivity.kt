/*
 * Shows the site in a WebView and wires Gotify push through GotifyPushManager, sharing one
 * single-thread scheduler for push and enrollment. After every finished page load an enrollment
 * pass runs on that scheduler: for each PushRealm not yet configured it posts the device model,
 * stores server and token from a 2xx JSON reply, and restarts push if anything was stored.
 * Incoming notices reach show, which posts one system notification per source and eventId.
 */
package net.zalvodor.fdroid

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Le point d'entrée : le site dans le WebView, et le push Gotify des deux domaines.
 * Chaque page chargée inscrit, sous la session du WebView, les domaines encore sans identifiants.
 */
class MainActivity : Activity() {
    /**
     * Passed to GotifyPushManager and used for enroll, so enrollment passes run one after another
     * on one thread.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor()
    private lateinit var push: GotifyPushManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
        )
        push = GotifyPushManager(this, scheduler, ::show)
        push.start()
        val site = requireViewById<WebView>(R.id.site_webview)
        site.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // execute throws once onDestroy has shut the scheduler down; runCatching drops
                // such a late page event.
                runCatching { scheduler.execute(::enroll) }
            }
        }
        // A VIEW intent's data, such as the url of a tapped notification, opens instead of the
        // home page.
        site.loadUrl(intent.dataString ?: HOME)
    }

    override fun onDestroy() {
        push.stop()
        // Shut down after push.stop, so no queued retry or enrollment runs after the activity is
        // gone.
        scheduler.shutdownNow()
        super.onDestroy()
    }

    private fun enroll() {
        val transport: EnrollTransport = SessionEnrollTransport()
        var stored = false
        // Realms that already have credentials are skipped, so later page loads only post for the
        // missing ones.
        for (realm in PushRealm.values().toSet() - push.configuredRealms()) {
            val reply = transport.post(realm.enrollUrl, Build.MODEL) ?: continue
            // A null reply or a non-2xx status, such as a 403 for an expired session, leaves the
            // realm for the next page load.
            if (reply.status !in 200..299) continue
            val credentials = runCatching {
                // A body that is not JSON or lacks string server and token is skipped the same
                // way.
                JSONObject(reply.body).let { PushCredentials(it.getString("server"), it.getString("token")) }
            }.getOrNull() ?: continue
            push.store(realm, credentials)
            stored = true
        }
        // push restarts only when new credentials were stored, not on every page load.
        if (stored) push.start()
    }

    private fun show(notice: PushNotice): Boolean {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // false tells the caller the notice was not shown.
        if (!manager.areNotificationsEnabled()) return false
        // The explicit component sends a tap back to this activity, with the notice url as intent
        // data for onCreate to load.
        val open = Intent(Intent.ACTION_VIEW, Uri.parse(notice.url), this, MainActivity::class.java)
        val tap = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE)
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(notice.label)
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        // The id comes from source and eventId, so the same event posted twice replaces its
        // notification instead of adding a second one.
        manager.notify("${notice.source}:${notice.eventId}".hashCode(), notification)
        return true
    }

    private companion object {
        const val HOME = "https://intranet.example/"
        const val CHANNEL = "push"
    }
}
