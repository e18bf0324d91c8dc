package fr.zentelin.personalfinance

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONObject

/**
 * The session token and the pending Google sign-in (state and PKCE verifier), kept in the app's
 * private preferences.
 */
class SecureSession(context: Context) {
    private val preferences = context.getSharedPreferences("personal_finance_session", Context.MODE_PRIVATE)

    fun token(): String? = preferences.getString("token", null)

    /**
     * Keeps the token of a sign-in answer; a pending Google sign-in is over.
     */
    fun save(response: JSONObject) {
        preferences.edit().putString("token", response.optString("token").ifEmpty { null })
            .remove("google_state").remove("google_verifier").apply()
    }

    fun clear() = preferences.edit().clear().apply()

    /**
     * Returns the state and the challenge, SHA-256 of the kept verifier.
     */
    fun beginGoogle(): Pair<String, String> {
        val state = random()
        val verifier = random()
        preferences.edit().putString("google_state", state).putString("google_verifier", verifier).apply()
        return state to encode(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
    }

    fun googleVerifier(state: String): String? = preferences.getString("google_verifier", null)
        ?.takeIf { state.isNotEmpty() && state == preferences.getString("google_state", null) }

    fun clearGoogle() = preferences.edit().remove("google_state").remove("google_verifier").apply()

    private fun random() = encode(ByteArray(32).also { SecureRandom().nextBytes(it) })

    private fun encode(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
