package net.zalvodor.fdroid

/** L'adresse du serveur Gotify d'un domaine et le jeton client reçu à l'inscription. */
data class PushCredentials(val server: String, val token: String)
