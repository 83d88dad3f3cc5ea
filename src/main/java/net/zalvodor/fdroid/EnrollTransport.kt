/*
 * MainActivity enrolls through this interface, creating a SessionEnrollTransport for each pass.
 */
package net.zalvodor.fdroid

/** Transport de l'inscription de l'appareil ; null si aucune réponse n'a été obtenue. */
interface EnrollTransport {
    fun post(url: String, device: String): SessionHttp.Reply?
}
