package net.zalvodor.fdroid

/**
 * Le domaine d'authentification propre à chaque plate-forme, avec l'adresse
 * d'inscription de l'appareil ([enrollUrl]).
 *
 * Issu de [MessageSource] : deux sessions distinctes, jamais une seule.
 */
enum class PushRealm(val key: String, val enrollUrl: String) {
    HUMHUB("humhub", "https://intranet.example/index.php?r=push-gotify%2Fenroll"),
    FRIENDICA("friendica", "https://social.example/pushgotify");

    /**
     * Matching is by prefix; any other key, unknown ones included, falls back to HUMHUB.
     */
    companion object {
        /** Toute source dont la clé commence par `agora` (dont `agora-chat`) relève de Friendica. */
        fun of(source: MessageSource): PushRealm =
            if (source.key.startsWith("agora")) FRIENDICA else HUMHUB
    }
}
