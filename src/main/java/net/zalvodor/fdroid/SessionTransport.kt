package net.zalvodor.fdroid

/** Transport des requêtes authentifiées ; null si aucune réponse n'a été obtenue. */
interface SessionTransport {
    /**
     * A non-2xx status is still a Reply; null means no reply at all.
     */
    fun get(url: String): SessionHttp.Reply?
}
