/*
 * Wraps JSON HTTP endpoints under one path prefix of the configured base URL, using a single
 * OkHttp client with redirects turned off. Every call builds its request through request, which
 * adds Accept and Accept-Language headers and, for authenticated calls, a bearer token from the
 * session. The call then runs synchronously, blocking the calling thread, through execute, which
 * parses the body and turns failures into PersonalApiException. Export alone skips JSON handling
 * and returns the raw body bytes.
 */
package fr.zentelin.personalfinance

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class PersonalApi(
    private val session: SecureSession,
    private val language: () -> String
) {
    /**
     * Trailing slashes are trimmed so joining with the path prefix yields a single slash.
     */
    private val base = BuildConfig.API_BASE_URL.trimEnd('/')
    private val root = "$base/api/mobile/personal-finance"
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
    private val json = "application/json; charset=utf-8".toMediaType()

    private fun request(path: String, authenticated: Boolean): Request.Builder {
        val builder = Request.Builder()
            .url("$root$path")
            .header("Accept", "application/json")
            .header("Accept-Language", language())
        if (authenticated) {
            // A missing token fails with status 401 before any network call is made.
            val token = session.token() ?: throw PersonalApiException(401)
            builder.header("Authorization", "Bearer $token")
        }
        return builder
    }

    private fun execute(request: Request): JSONObject = client.newCall(request).execute().use { response ->
        val payload = try { JSONObject(response.body?.string() ?: "") } catch (_: Exception) {
            throw PersonalApiException(response.code, code = "unexpected_response")
        }
        // A successful status is still treated as a failure unless the payload's ok flag is true;
        // a blank message falls back to the error field.
        if (!response.isSuccessful || !payload.optBoolean("ok")) {
            throw PersonalApiException(
                response.code,
                payload.optString("message").ifBlank { payload.optString("error") },
                payload.optString("code"),
                payload.optJSONObject("quota")
            )
        }
        payload
    }

    fun get(path: String, authenticated: Boolean = true): JSONObject = execute(
        request(path, authenticated).get().build()
    )

    fun post(path: String, payload: JSONObject = JSONObject(), authenticated: Boolean = true): JSONObject = execute(
        request(path, authenticated).post(payload.toString().toRequestBody(json)).build()
    )

    fun patch(path: String, payload: JSONObject): JSONObject = execute(
        request(path, true).patch(payload.toString().toRequestBody(json)).build()
    )

    fun delete(path: String): JSONObject = execute(request(path, true).delete().build())

    fun importStatement(
        accountId: Int,
        bytes: ByteArray,
        name: String,
        mime: String,
        mapping: JSONObject,
        confirm: Boolean
    ): JSONObject {
        // The statement is sent as a multipart form with the account, mapping JSON and confirm
        // flag as text fields and the file bytes under its own name and type.
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("account_id", accountId.toString())
            .addFormDataPart("mapping", mapping.toString())
            .addFormDataPart("confirm", confirm.toString())
            .addFormDataPart("file", name, bytes.toRequestBody(mime.toMediaType()))
            .build()
        return execute(request("/import", true).post(multipart).build())
    }

    fun export(month: String): ByteArray {
        val request = request("/export?month=$month", true).get().build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw PersonalApiException(response.code)
            return response.body?.bytes() ?: throw PersonalApiException(502)
        }
    }
}
