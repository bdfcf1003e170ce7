/*
 * Checks RuntimeJson.panel: which sections each panel kind yields and in what order, and how items
 * and actions fill their fields from fallback keys.
 */
package com.calrivio.android

import com.calrivio.android.model.RuntimeAction
import com.calrivio.android.runtime.RuntimeJson
import org.junit.Assert.assertEquals
import org.junit.Test

class PanelRulesTest {
    private fun sectionTitles(json: String) = RuntimeJson.panel(json, "url").sections.map { it.title }

    @Test
    fun eachKindGivesItsSectionsInOrderWithoutEmptyOnes() {
        val item = """[{"id":"a"}]"""
        // The kind fixes the order: an event view puts Event Detail first and Conversations
        // precede Presence whatever the JSON order, while the empty communities list is dropped.
        assertEquals(
            listOf("Event Detail", "Conversations", "Presence"),
            sectionTitles("""{"kind":"social","view":"event","selected_object":{},"objects":{"presence":$item,"communities":[],"conversations":$item}}"""),
        )
        assertEquals(listOf("Social Detail"), sectionTitles("""{"kind":"social","selected_object":{}}"""))
        assertEquals(listOf("Message Threads"), sectionTitles("""{"kind":"messages","threads":$item}"""))
        assertEquals(listOf("Findings"), sectionTitles("""{"kind":"find","findings":$item}"""))
        // Calendars come before Upcoming Events though events appear first.
        assertEquals(listOf("Calendars", "Upcoming Events"), sectionTitles("""{"kind":"time","events":$item,"calendars":$item}"""))
        // Other kinds: each top-level array, titled from its key.
        assertEquals(listOf("Top picks"), sectionTitles("""{"kind":"thread","top_picks":$item,"empty":[],"count":2,"more":{}}"""))
        // An empty object defaults to kind panel with title Panel.
        assertEquals(listOf("panel", "Panel"), RuntimeJson.panel("{}", "url").let { listOf(it.kind, it.title) })
    }

    @Test
    fun itemsAndActionsFallBackToTheirNextKeys() {
        val panel = RuntimeJson.panel(
            """{"kind":"find","actions":{"open_chat":"/chat","gone":""},"findings":[
                {"object_key":"key","source_domain":"example.org","source_url":"https://example.org/a"},
                {"display_name":"Dee","visibility":"public","updated_at":"now","status":"","message_count":2,"type":"note"},
                {"email":"e@example.org","description":"About"},
                {}]}""",
            "url",
        )
        // Action labels come from their keys, and an action with an empty URL is dropped.
        assertEquals(listOf(RuntimeAction("open_chat", "Open chat", "/chat")), panel.actions)
        val items = panel.sections.single().items
        // Ids fall back to findings_ plus the item's zero-based position; titles try
        // source_domain, display_name, email, then Object; summaries try source_url, visibility,
        // description, then empty.
        assertEquals(
            listOf(
                listOf("key", "example.org", "https://example.org/a"),
                listOf("findings_1", "Dee", "public"),
                listOf("findings_2", "e@example.org", "About"),
                listOf("findings_3", "Object", ""),
            ),
            items.map { listOf(it.id, it.title, it.summary) },
        )
        // Metadata follows a fixed order rather than the JSON's, and leaves out the empty status.
        assertEquals(
            listOf("Type" to "note", "Visibility" to "public", "Message count" to "2", "Updated at" to "now"),
            items[1].metadata,
        )
    }
}
