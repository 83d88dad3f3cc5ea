package net.zalvodor.fdroid

/**
 * Une entrée de l'inbox, réduite à l'essentiel commun aux deux plates-formes :
 * un identifiant, un libellé, une cible et une version facultative.
 */
data class UnreadItem(
    val id: String,
    val label: String,
    val url: String,
    val version: String = "",
)
