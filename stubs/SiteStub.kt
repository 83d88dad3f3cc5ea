// Stand-in for the two sites (intranet.example, social.example), on MockWebServer, for the tests
// and the start; not the sites. HTTPS on 127.0.0.1:443 with a certificate the JVM is made to trust.
// With a session cookie it opens: enrollment gets a Gotify client token (else 403), a GET gets a
// page and a fresh Set-Cookie (else a 302 to a login page).
package stubs

import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import net.zalvodor.fdroid.PushRealm
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject

class SiteStub(private val gotify: GotifyStub) : Dispatcher() {
    private val server = MockWebServer()
    private val sessions = mutableSetOf<String>()

    fun start() {
        val certificate = HeldCertificate.Builder()
            .addSubjectAlternativeName("intranet.example")
            .addSubjectAlternativeName("social.example")
            .build()
        val serverSide = HandshakeCertificates.Builder().heldCertificate(certificate).build()
        val clientSide = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
        HttpsURLConnection.setDefaultSSLSocketFactory(clientSide.sslSocketFactory())
        server.useHttps(serverSide.sslSocketFactory(), false)
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 443)
    }

    fun close() = server.shutdown()

    /** Opens a session, as a login would, and returns its cookie value. */
    @Synchronized
    fun openSession(): String = UUID.randomUUID().toString().also { sessions += it }

    fun takeRequest(): RecordedRequest? = server.takeRequest(15, TimeUnit.SECONDS)

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val valid = Regex("session=([^;]+)").find(request.getHeader("Cookie").orEmpty())?.groupValues?.get(1) in sessions
        val url = "https://${request.getHeader("Host")}${request.path}"
        return when {
            request.method == "POST" && url in PushRealm.values().map { it.enrollUrl } ->
                if (!valid) MockResponse().setResponseCode(403)
                else MockResponse().setBody(JSONObject().put("server", gotify.url).put("token", gotify.newClient()).toString())
            request.method == "GET" && valid ->
                MockResponse().setBody("<html><body>${request.path}</body></html>")
                    .addHeader("Set-Cookie", "session=${openSession()}; Path=/; Secure")
            else -> MockResponse().setResponseCode(302).addHeader("Location", "/login")
        }
    }
}
