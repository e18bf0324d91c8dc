/*
 * Carries the HTTP status and optional server error details for failed calls.
 */
package fr.zentelin.personalfinance

import org.json.JSONObject

class PersonalApiException(
    val status: Int,
    val serverMessage: String = "",
    val code: String = "",
    val quota: JSONObject? = null
) : Exception()
