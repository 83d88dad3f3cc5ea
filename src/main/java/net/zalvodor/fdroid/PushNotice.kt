package net.zalvodor.fdroid

/**
 * Une notification entrante, réduite à l'essentiel.
 *
 * [eventId] est l'id du contenu amont. [source] est la clé [MessageSource]
 * (humhub, agora, agora-chat) : un id amont seul n'identifie pas l'événement,
 * deux plates-formes peuvent reporter le même. La clé de dédup combine donc
 * les deux. [gotifyMessageId] est l'id du message côté Gotify.
 */
data class PushNotice(
    val source: String,
    val eventId: String,
    val url: String,
    val label: String,
    val gotifyMessageId: Long,
)
