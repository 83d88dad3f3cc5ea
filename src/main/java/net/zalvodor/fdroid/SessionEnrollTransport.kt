/*
 * Posts the device identifier as a form field to an enrollment URL, replaying the browser session
 * cookies held by CookieManager. Only https URLs on the two allowed hosts are accepted. It returns
 * null when no cookie is stored or any exception occurs, and otherwise returns the status with the
 * body read only for 2xx replies.
 */
package net.zalvodor.fdroid

import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Envoie l'inscription de l'appareil en POST sous la session du navigateur.
 * Retourne null sans cookie, vers un autre hôte, ou en cas d'erreur.
 */
class SessionEnrollTransport : EnrollTransport {

    override fun post(url: String, device: String): SessionHttp.Reply? {
        val target = URL(url)
        if (target.protocol != "https" || target.host !in setOf("social.example", "intranet.example")) return null
        val cookies = CookieManager.getInstance().getCookie(url) ?: return null

        var connection: HttpURLConnection? = null
        return try {
            connection = target.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            // Redirects are not followed, so a 3xx reply comes back as its own status instead of
            // the post going to another address.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.doOutput = true
            connection.setRequestProperty("Cookie", cookies)
            connection.setRequestProperty("X-ZalvoDor-App", "enroll")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

            // The device value is form-encoded, so "a b" is sent as device=a+b.
            connection.outputStream.use { out ->
                out.write("device=${URLEncoder.encode(device, "UTF-8")}".toByteArray())
            }

            val status = connection.responseCode
            // Non-2xx replies carry an empty body, so callers only see the status.
            val body = if (status in 200..299) {
                connection.inputStream.bufferedReader().use { it.readText() }
            } else ""
            SessionHttp.Reply(status, body)
        } catch (e: Exception) {
            null
        } finally {
            // Runs on success, failure and early return from the try alike.
            connection?.disconnect()
        }
    }
}
