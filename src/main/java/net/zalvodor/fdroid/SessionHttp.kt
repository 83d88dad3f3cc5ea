package net.zalvodor.fdroid

import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL

/**
 * Une requête authentifiée sous la session du navigateur, cookies rejoués.
 *
 * Refuse d'émettre sans cookie ou vers un autre domaine que les deux hôtes
 * autorisés. Retourne null dans ces cas, ou en cas d'erreur.
 */
class SessionHttp : SessionTransport {

    data class Reply(val status: Int, val body: String)

    override fun get(url: String): Reply? {
        val target = URL(url)
        // Same host rule as enrollment: no cookie ever leaves for another domain or over plain
        // http.
        if (target.protocol != "https" || target.host !in listOf("social.example", "intranet.example")) return null
        val cookies = CookieManager.getInstance().getCookie(url)
        // An empty or blank cookie string counts as no session.
        if (cookies.isNullOrBlank()) return null

        var connection: HttpURLConnection? = null
        return try {
            connection = target.openConnection() as HttpURLConnection
            // Without this, a redirect could carry the Cookie header elsewhere; a 3xx comes back
            // as a Reply.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("Accept", "text/html,application/json")
            connection.setRequestProperty("X-Requested-With", "XMLHttpRequest")
            connection.setRequestProperty("Cookie", cookies)

            // Set-Cookie headers are stored whatever the status, error replies included.
            val status = connection.responseCode
            // Les cookies renvoyés par le serveur sont réécrits dans le CookieManager
            // partagé avec le WebView, pour que la session ouverte reste à jour.
            connection.headerFields.filterKeys { it.equals("Set-Cookie", true) }
                .values.flatten().forEach { CookieManager.getInstance().setCookie(url, it) }
            CookieManager.getInstance().flush()

            // Error bodies are not read; callers only get the status.
            val body = if (status in 200..299) {
                connection.inputStream.bufferedReader().use { it.readText() }
            } else ""
            Reply(status, body)
        } catch (e: Exception) {
            null
        } finally {
            connection?.disconnect()
        }
    }
}
