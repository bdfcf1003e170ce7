/*
 * Turns runtime-service JSON bodies into the app's model objects: the signed-in identity, nearby
 * field objects, a bridge snapshot of surfaces, stacks and social counts, and panel payloads. Each
 * public entry point parses the whole body with JSONObject, which throws on malformed text, then
 * passes sub-objects to private helpers. The helpers read with opt* accessors, so absent keys
 * become blanks, empty lists or fallback values instead of exceptions. Field objects arrive either
 * precomputed by the runtime or as raw geo points, which are placed around a center location here.
 * No state is shared between calls.
 */
package com.calrivio.android.runtime

import com.calrivio.android.model.FieldObject
import com.calrivio.android.model.RuntimeAction
import com.calrivio.android.model.RuntimeBridge
import com.calrivio.android.model.RuntimeIdentity
import com.calrivio.android.model.RuntimePanelItem
import com.calrivio.android.model.RuntimePanelPayload
import com.calrivio.android.model.RuntimePanelSection
import com.calrivio.android.model.RuntimeStack
import com.calrivio.android.model.RuntimeSurface
import com.calrivio.android.model.RuntimeSurfaceRuntime
import com.calrivio.android.model.SocialObjects
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.round
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

object RuntimeJson {
    /**
     * The id falls back to member_id. The display name tries display_name, then name, then email,
     * and ends at a fixed label, so it is never blank.
     */
    fun identity(body: String): RuntimeIdentity {
        val json = JSONObject(body)
        return RuntimeIdentity(
            id = json.optString("id").ifBlank { json.optString("member_id") },
            displayName = json.optString("display_name").ifBlank { json.optString("name").ifBlank { json.optString("email").ifBlank { "Signed in member" } } },
            email = json.optString("email"),
        )
    }

    /**
     * Three payload shapes are tried in order: field.objects, then objects.field, then objects.geo
     * with objects.location as the center. The first array found wins even when it is empty, so a
     * present but empty field.objects returns an empty list without looking at geo.
     */
    fun fieldNearby(body: String): List<FieldObject> {
        val root = JSONObject(body)
        root.optJSONObject("field")?.optJSONArray("objects")?.let { return parseRuntimeFieldObjects(it) }
        val objects = root.optJSONObject("objects") ?: JSONObject()
        objects.optJSONArray("field")?.let { return parseRuntimeFieldObjects(it) }
        val items = objects.optJSONArray("geo") ?: JSONArray()
        val center = objects.optJSONObject("location")
        return parseGeoObjects(items, center)
    }

    /**
     * memberCount is only the length of services.identity.members, and is 0 when that array is
     * absent. Missing sections parse as empty JSONObjects, so the bridge is always fully
     * populated.
     */
    fun bridge(body: String): RuntimeBridge {
        val root = JSONObject(body)
        val services = root.optJSONObject("services") ?: JSONObject()
        val identity = services.optJSONObject("identity")?.optJSONArray("members")
        val runtime = root.optJSONObject("surface_runtime") ?: JSONObject()
        return RuntimeBridge(
            surfaceRuntime = RuntimeSurfaceRuntime(
                surfaces = parseSurfaces(runtime.optJSONArray("surfaces") ?: JSONArray()),
                stacks = parseStacks(runtime.optJSONArray("stacks") ?: JSONArray()),
            ),
            socialObjects = parseSocial(services.optJSONObject("social")?.optJSONObject("objects")),
            memberCount = identity?.length() ?: 0,
        )
    }

    /**
     * kind defaults to "panel" and view defaults to kind. A blank title becomes the capitalized
     * kind, so kind "messages" gives the title "Messages".
     */
    fun panel(body: String, url: String): RuntimePanelPayload {
        val root = JSONObject(body)
        val kind = root.optString("kind").ifBlank { "panel" }
        val view = root.optString("view").ifBlank { kind }
        return RuntimePanelPayload(
            kind = kind,
            view = view,
            title = root.optString("title").ifBlank { kind.replaceFirstChar { c -> c.titlecase() } },
            summary = root.optString("summary"),
            actions = parseActions(root.optJSONObject("actions")),
            sections = panelSections(root, kind, view),
            rawUrl = url,
        )
    }

    private fun parseSurfaces(items: JSONArray): List<RuntimeSurface> =
        buildList {
            // Non-object entries are skipped, but fallback ids still use the original index, so
            // they stay tied to array position.
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: continue
                val runtimeState = item.optJSONObject("runtime_state") ?: JSONObject()
                val service = item.optJSONObject("service_binding") ?: JSONObject()
                val source = item.optJSONObject("content_source") ?: JSONObject()
                val placement = item.optJSONObject("placement") ?: JSONObject()
                // Actions come from the first of these three objects that exists, even if it is
                // empty. Later sources are not merged in.
                val actions = item.optJSONObject("actions")
                    ?: runtimeState.optJSONObject("actions")
                    ?: service.optJSONObject("actions")
                add(
                    RuntimeSurface(
                        surfaceId = item.optString("surface_id", "surface_$index"),
                        title = item.optString("title").ifBlank { item.optString("surface_id", "Surface") },
                        surfaceType = item.optString("surface_type"),
                        summary = runtimeState.optString("summary").ifBlank { service.optString("service", "Runtime surface") },
                        details = parseDetails(runtimeState.optJSONArray("details")),
                        actions = parseActions(actions),
                        sourceKind = source.optString("kind").ifBlank { null },
                        sourceUrl = source.optString("url").ifBlank { null },
                        placementDetails = parseDetails(placement.optJSONArray("metadata")),
                        placementMode = placement.optString("mode").ifBlank { null },
                        placementStackId = placement.optString("stack_id").ifBlank { null },
                        canFieldAnchor = item.optJSONObject("permissions")?.optBoolean("can_field_anchor", false) ?: false,
                    ),
                )
            }
        }

    /**
     * Every key whose value is a non-blank string becomes an action, with the key itself as the
     * label. For example, "open_chat" becomes the label "Open chat". Order follows the
     * JSONObject's key iteration, and non-string values are read through optString.
     */
    private fun parseActions(actions: JSONObject?): List<RuntimeAction> =
        buildList {
            if (actions == null) return@buildList
            val keys = actions.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val url = actions.optString(key)
                if (url.isNotBlank()) add(RuntimeAction(key, key.replace('_', ' ').replaceFirstChar { it.titlecase() }, url))
            }
        }

    private fun panelSections(root: JSONObject, kind: String, view: String): List<RuntimePanelSection> {
        // kind selects a fixed set of sections. Unknown kinds fall back to one section per
        // top-level array.
        val sections = when (kind) {
            "social" -> socialSections(root, view)
            "messages" -> listOf(panelSection("Message Threads", root.optJSONArray("threads")))
            "find" -> listOf(panelSection("Findings", root.optJSONArray("findings")))
            "time" -> listOf(
                panelSection("Calendars", root.optJSONArray("calendars")),
                panelSection("Upcoming Events", root.optJSONArray("events")),
            )
            else -> genericSections(root)
        }
        // Sections without any object items are dropped, so a panel can end up with no sections at
        // all.
        return sections.filter { it.items.isNotEmpty() }
    }

    private fun socialSections(root: JSONObject, view: String): List<RuntimePanelSection> {
        val objects = root.optJSONObject("objects") ?: JSONObject()
        // A selected object becomes the first section. With view "profile", its title is "Profile
        // Detail".
        val selected = root.optJSONObject("selected_object")?.let {
            RuntimePanelSection("${view.replaceFirstChar { c -> c.titlecase() }} Detail", listOf(panelItem(it, "selected_object")))
        }
        return listOfNotNull(selected) + listOf(
            panelSection("Conversations", objects.optJSONArray("conversations")),
            panelSection("Communities", objects.optJSONArray("communities")),
            panelSection("Events", objects.optJSONArray("events")),
            panelSection("Presence", objects.optJSONArray("presence")),
            panelSection("Messages", objects.optJSONArray("messages")),
        )
    }

    /**
     * Every top-level array in the body becomes a section, including arrays unrelated to display.
     * For example, "recent_items" gives the section "Recent items".
     */
    private fun genericSections(root: JSONObject): List<RuntimePanelSection> =
        buildList {
            val keys = root.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = root.opt(key)
                if (value is JSONArray) {
                    add(panelSection(key.replace('_', ' ').replaceFirstChar { it.titlecase() }, value))
                }
            }
        }

    private fun panelSection(title: String, items: JSONArray?): RuntimePanelSection =
        RuntimePanelSection(
            title = title,
            items = buildList {
                if (items == null) return@buildList
                for (index in 0 until items.length()) {
                    val item = items.optJSONObject(index) ?: continue
                    // The fallback id combines the lowercased section title with the index, for
                    // example "findings_2". Titles with spaces keep those spaces in the id.
                    add(panelItem(item, "${title.lowercase()}_$index"))
                }
            },
        )

    private fun panelItem(item: JSONObject, fallbackId: String): RuntimePanelItem =
        RuntimePanelItem(
            id = item.optString("id").ifBlank { item.optString("object_key", fallbackId) },
            title = item.optString("title")
                .ifBlank { item.optString("name") }
                .ifBlank { item.optString("display_name") }
                .ifBlank { item.optString("source_domain") }
                .ifBlank { item.optString("email") }
                .ifBlank { "Object" },
            summary = item.optString("summary")
                .ifBlank { item.optString("description") }
                .ifBlank { item.optString("visibility") }
                .ifBlank { item.optString("source_url") },
            metadata = metadata(item),
            actions = parseActions(item.optJSONObject("actions")),
        )

    /**
     * The key list fixes both which fields appear and their order. Blank values are omitted, and
     * labels are derived as in "message_count" → "Message count".
     */
    private fun metadata(item: JSONObject): List<Pair<String, String>> =
        listOf("type", "visibility", "message_count", "member_count", "participant_count", "starts_at", "timezone", "status", "updated_at")
            .mapNotNull { key ->
                val value = item.optString(key)
                if (value.isBlank()) null else key.replace('_', ' ').replaceFirstChar { it.titlecase() } to value
            }

    private fun parseStacks(items: JSONArray): List<RuntimeStack> =
        buildList {
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: continue
                add(
                    RuntimeStack(
                        stackId = item.optString("stack_id", "stack_$index"),
                        slot = item.optString("slot"),
                        orientation = item.optString("orientation", "horizontal"),
                        focusedSurfaceId = item.optString("focused_surface_id").ifBlank { null },
                        surfaceOrder = strings(item.optJSONArray("surface_order")),
                    ),
                )
            }
        }

    /**
     * Each detail may be a [label, value] array or a {label, value} object. Other element types
     * are ignored, and a pair is dropped only when both parts are blank.
     */
    private fun parseDetails(items: JSONArray?): List<Pair<String, String>> =
        buildList {
            if (items == null) return@buildList
            for (index in 0 until items.length()) {
                val detail = items.opt(index)
                when (detail) {
                    is JSONArray -> add(detail.optString(0) to detail.optString(1))
                    is JSONObject -> add(detail.optString("label") to detail.optString("value"))
                }
            }
        }.filter { it.first.isNotBlank() || it.second.isNotBlank() }

    private fun parseGeoObjects(items: JSONArray, center: JSONObject?): List<FieldObject> {
        // If the center or either of its coordinates is missing, no item passes the check below,
        // and the result is an empty list.
        val centerLat = center?.optDouble("latitude", Double.NaN) ?: Double.NaN
        val centerLon = center?.optDouble("longitude", Double.NaN) ?: Double.NaN
        return buildList {
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: continue
                // The long key latitude takes precedence; lat is read only as the fallback value.
                val lat = item.optDouble("latitude", item.optDouble("lat", Double.NaN))
                val lon = item.optDouble("longitude", item.optDouble("lon", Double.NaN))
                if (!lat.isFinite() || !lon.isFinite() || !centerLat.isFinite() || !centerLon.isFinite()) continue
                // This is a flat-earth approximation around the center, using metres per degree of
                // latitude and metres per degree of longitude scaled by cos(latitude). For
                // example, at center latitude 0, a point 0.001° east gives dx ≈ 111.3 m, dy = 0
                // and distance ≈ 111 m.
                val dx = (lon - centerLon) * 111_320.0 * cos(Math.toRadians(centerLat))
                val dy = (lat - centerLat) * 111_132.0
                val distance = sqrt(dx * dx + dy * dy)
                // atan2 takes the east offset first, which gives a compass bearing clockwise from
                // north. The example above yields 90°, meaning due east.
                val bearing = normalizeDegrees(Math.toDegrees(atan2(dx, dy)))
                val title = item.optString("title")
                    .ifBlank { item.optString("name") }
                    .ifBlank { item.optString("display_name") }
                    .trim()
                // Untitled entries and the generic placeholder "POI" (matched case-insensitively)
                // are skipped. Indices still advance past them.
                if (title.isBlank() || title.equals("POI", ignoreCase = true)) continue
                add(
                    FieldObject(
                        id = item.optString("id").ifBlank { item.optString("osm_id", "poi_$index") },
                        type = item.optString("category").ifBlank { item.optString("type").ifBlank { "poi" } },
                        title = title,
                        summary = item.optString("summary").ifBlank {
                            // The summary falls back through source, then the address
                            // display_name, and finally the computed distance, such as "111 m".
                            item.optString("source").ifBlank {
                                item.optJSONObject("address")?.optString("display_name").orEmpty()
                            }.ifBlank {
                                formatDistance(distance)
                            }
                        },
                        latitude = lat,
                        longitude = lon,
                        distanceMeters = distance,
                        bearingDegrees = bearing,
                        eastMeters = dx,
                        northMeters = dy,
                    ),
                )
            }
        }
    }

    /**
     * Values are taken as the runtime supplies them, with no geometry computed here. Each metric
     * accepts a snake_case key first and a camelCase key second, and may end up null. Unlike the
     * geo path, type is preferred over category here.
     */
    private fun parseRuntimeFieldObjects(items: JSONArray): List<FieldObject> =
        buildList {
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: continue
                val title = item.optString("title")
                    .ifBlank { item.optString("name") }
                    .ifBlank { item.optString("display_name") }
                    .trim()
                if (title.isBlank() || title.equals("POI", ignoreCase = true)) continue
                add(
                    FieldObject(
                        id = item.optString("id").ifBlank { item.optString("osm_id", "field_$index") },
                        type = item.optString("type").ifBlank { item.optString("category").ifBlank { "poi" } },
                        title = title,
                        summary = item.optString("summary").ifBlank {
                            // With no summary, the summary is the formatted distance_meters, or
                            // empty when that value is absent. The camelCase distanceMeters key is
                            // not used for this.
                            item.optDoubleOrNull("distance_meters")?.let { formatDistance(it) }.orEmpty()
                        },
                        latitude = item.optDoubleOrNull("latitude"),
                        longitude = item.optDoubleOrNull("longitude"),
                        distanceMeters = item.optDoubleOrNull("distance_meters") ?: item.optDoubleOrNull("distanceMeters"),
                        bearingDegrees = item.optDoubleOrNull("bearing_degrees") ?: item.optDoubleOrNull("bearingDegrees"),
                        eastMeters = item.optDoubleOrNull("east_meters") ?: item.optDoubleOrNull("eastMeters"),
                        northMeters = item.optDoubleOrNull("north_meters") ?: item.optDoubleOrNull("northMeters"),
                    ),
                )
            }
        }

    private fun normalizeDegrees(value: Double): Double {
        // Kotlin's % keeps the sign of the dividend, so negative results are shifted up. For
        // example, -90 % 360 = -90, which becomes 270.
        val normalized = value % 360.0
        return if (normalized < 0.0) 360.0 + normalized else normalized
    }

    /**
     * Below 1000 the value is rounded to whole metres; otherwise one decimal place of kilometres
     * is shown. For example, 999.6 gives "1000 m" and 1500 gives "1.5 km". String.format uses the
     * default locale, so the decimal separator can vary.
     */
    fun formatDistance(distanceMeters: Double): String =
        if (distanceMeters < 1000.0) "${round(distanceMeters).toInt()} m" else String.format("%.1f km", distanceMeters / 1000.0)

    /**
     * Only the array sizes are kept, never the objects themselves. A missing object or array
     * counts as 0.
     */
    private fun parseSocial(objects: JSONObject?): SocialObjects =
        SocialObjects(
            conversations = objects?.optJSONArray("conversations")?.length() ?: 0,
            communities = objects?.optJSONArray("communities")?.length() ?: 0,
            events = objects?.optJSONArray("events")?.length() ?: 0,
            presence = objects?.optJSONArray("presence")?.length() ?: 0,
            messages = objects?.optJSONArray("messages")?.length() ?: 0,
        )

    private fun strings(items: JSONArray?): List<String> =
        buildList {
            if (items == null) return@buildList
            // Blank strings are dropped, so list positions do not match the source indices.
            for (index in 0 until items.length()) items.optString(index).takeIf { it.isNotBlank() }?.let(::add)
        }

    /**
     * Returns null for an absent key, a JSON null, or a value that does not read as a finite
     * number. Non-numeric strings make optDouble return NaN, which the finiteness check then
     * filters out.
     */
    private fun JSONObject.optDoubleOrNull(key: String): Double? {
        if (!has(key) || isNull(key)) return null
        return optDouble(key, Double.NaN).takeIf { it.isFinite() }
    }
}
