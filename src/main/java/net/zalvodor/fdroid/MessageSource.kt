/*
 * RulesTest maps HUMHUB to its own realm and both AGORA sources to FRIENDICA.
 */
package net.zalvodor.fdroid

/** Les plates-formes d'où viennent les notifications, chacune par sa clé ([PushNotice.source]). */
enum class MessageSource(val key: String) {
    HUMHUB("humhub"),
    AGORA("agora"),
    AGORA_CHAT("agora-chat"),
}
