/*
 * Builds service URLs from the RuntimeConfig endpoints, fetches them through RuntimeHttpClient and
 * passes the JSON text to RuntimeJson parsers. Endpoints are read on every call, so a changed
 * system property applies to the next request. Posted actions discard the response, and HTTP
 * failures surface as RuntimeHttpException.
 */
package com.calrivio.android.runtime

import com.calrivio.android.model.FieldObject
import com.calrivio.android.model.RuntimeBridge
import com.calrivio.android.model.RuntimeIdentity
import com.calrivio.android.model.RuntimePanelPayload
import java.net.URLEncoder

class RuntimeRepository(
    private val httpClient: RuntimeHttpClient = RuntimeHttpClient(),
) {
    fun loadIdentity(): RuntimeIdentity {
        val json = httpClient.getJson("${RuntimeConfig.endpoints.api.trimEnd('/')}/identity/me")
        return RuntimeJson.identity(json)
    }

    fun loadFieldNearby(
        latitude: Double,
        longitude: Double,
        radiusMeters: Int = 1_200,
        categories: Set<String> = emptySet(),
    ): List<FieldObject> {
        // Blank categories are dropped and the rest sorted, so {"b","a"} gives "a,b" and the same
        // set always produces the same query.
        val normalizedCategories = categories
            .filter { it.isNotBlank() }
            .sorted()
            .joinToString(",")
        // When no category remains, the parameter is left out instead of being sent empty.
        val categoryParam = if (normalizedCategories.isBlank()) {
            ""
        } else {
            "&categories=${URLEncoder.encode(normalizedCategories, "UTF-8")}"
        }
        val url = buildString {
            append(RuntimeConfig.endpoints.world.trimEnd('/'))
            append("/world/geo/nearby")
            append("?lat=")
            append(URLEncoder.encode(latitude.toString(), "UTF-8"))
            append("&lon=")
            append(URLEncoder.encode(longitude.toString(), "UTF-8"))
            append("&radius=")
            append(URLEncoder.encode(radiusMeters.toString(), "UTF-8"))
            append(categoryParam)
        }
        return RuntimeJson.fieldNearby(httpClient.getJson(url))
    }

    fun loadBridge(): RuntimeBridge = RuntimeJson.bridge(
        httpClient.getJson("${RuntimeConfig.endpoints.world.trimEnd('/')}/world/session")
    )

    /**
     * The panel URL is fetched as given and also handed to the parser.
     */
    fun loadPanel(url: String): RuntimePanelPayload = RuntimeJson.panel(httpClient.getJson(url), url = url)

    fun submitAction(url: String, fields: Map<String, String>) {
        httpClient.postForm(url, fields)
    }
}
