/*
 * Sends GET or form-encoded POST requests that accept JSON and returns the response body as text.
 * It shares cookies with the Android WebView cookie store in both directions: cookies stored for
 * the URL are sent, and each Set-Cookie header received is written back. A status outside 2xx
 * becomes a RuntimeHttpException carrying the error body, or "HTTP <status>" when that body is
 * blank.
 */
package com.calrivio.android.runtime

import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class RuntimeHttpClient {
    fun getJson(url: String): String = requestJson(
        url = url,
        method = "GET",
        fields = emptyMap(),
    )

    fun postForm(url: String, fields: Map<String, String>): String = requestJson(
        url = url,
        method = "POST",
        fields = fields,
    )

    private fun requestJson(
        url: String,
        method: String,
        fields: Map<String, String>,
    ): String {
        // CookieManager.getInstance is the process-wide store, so cookies set during a WebView
        // session are sent here as well.
        val cookieStore = CookieManager.getInstance()
        val cookie = cookieStore.getCookie(url).orEmpty()
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", RuntimeConfig.userAgent)
            if (cookie.isNotBlank()) {
                setRequestProperty("Cookie", cookie)
            }
            if (method == "POST") {
                doOutput = true
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            }
            connectTimeout = 8_000
            readTimeout = 8_000
            instanceFollowRedirects = true
        }

        try {
            if (method == "POST") {
                connection.outputStream.use { output ->
                    output.write(formBody(fields).toByteArray(Charsets.UTF_8))
                }
            }
            // Reading responseCode sends the request and follows any redirects, so the POST body
            // has to be written before this line.
            val status = connection.responseCode
            // HttpURLConnection keeps no cookies itself: the response's go to the shared store.
            connection.headerFields
                .filterKeys { it.equals("Set-Cookie", ignoreCase = true) }
                .values.flatten()
                .forEach { cookieStore.setCookie(connection.url.toString(), it) }
            val stream = if (status in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            // A missing stream, such as a null errorStream, reads as an empty body.
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (status !in 200..299) {
                throw RuntimeHttpException(status, body.ifBlank { "HTTP $status" })
            }
            // Flushing happens only on success; when an error is thrown, the cookies are still set
            // but not flushed here.
            cookieStore.flush()
            return body
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Keys and values are encoded separately and joined with & in the map's iteration order, so an
     * empty map gives an empty body.
     */
    private fun formBody(fields: Map<String, String>): String = fields.entries.joinToString("&") { (key, value) ->
        "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
    }
}
