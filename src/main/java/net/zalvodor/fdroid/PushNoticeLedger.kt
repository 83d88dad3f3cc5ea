package net.zalvodor.fdroid

/**
 * Le ledger de dédup du push.
 *
 * Une même notification n'est affichée qu'une fois, peu importe combien de fois
 * la distribution la livre. L'affichage et la mémorisation sont liés : un id ne
 * s'inscrit que si [notify] a confirmé l'aperçu. Si l'aperçu échoue, rien n'est
 * écrit, et la notification pourra réapparaître à la prochaine livraison.
 */
class PushNoticeLedger(
    private val load: () -> Set<String>,
    private val save: (Set<String>) -> Unit,
    private val notify: (PushNotice) -> Boolean,
) {
    /**
     * Neither part is escaped, so the key is not injective if source itself contains a colon.
     */
    private fun key(notice: PushNotice) = "${notice.source}:${notice.eventId}"

    /** Déjà l'objet d'un aperçu ? */
    @Synchronized
    fun known(notice: PushNotice): Boolean = load().contains(key(notice))

    /**
     * Affiche et mémorise. Retourne [true] si la notification est montrée ;
     * [false] si elle est déjà connue ou si l'aperçu a échoué, sans rien écrire.
     */
    @Synchronized
    fun accept(notice: PushNotice): Boolean {
        val k = key(notice)
        val current = load()
        if (k in current) return false
        // Saving only after notify succeeds lets a failed display come back on the next delivery.
        if (!notify(notice)) return false
        // The new key goes last, so takeLast(MAX) drops the oldest ones if load keeps insertion
        // order; 513 keys become 512.
        save((current + k).toList().takeLast(MAX).toCollection(LinkedHashSet()))
        return true
    }

    private companion object {
        /** Nombre maximal d'ids mémorisés ; les plus anciens sont oubliés. */
        const val MAX = 512
    }
}
