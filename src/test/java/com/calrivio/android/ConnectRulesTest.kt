package com.calrivio.android

import com.calrivio.android.model.RuntimeAction
import com.calrivio.android.model.SocialObjects
import com.calrivio.android.runtime.RuntimeJson
import org.junit.Assert.assertEquals
import org.junit.Test

/** The identity and world-session rules that starting and signing in rest on. */
class ConnectRulesTest {
    @Test
    fun identityFallsBackThroughItsFields() {
        assertEquals("m1", RuntimeJson.identity("""{"member_id":"m1","name":"Ada"}""").id)
        assertEquals("Ada", RuntimeJson.identity("""{"id":"m1","name":"Ada"}""").displayName)
        assertEquals("a@x.org", RuntimeJson.identity("""{"id":"m1","email":"a@x.org"}""").displayName)
        assertEquals("Signed in member", RuntimeJson.identity("""{"id":"m1"}""").displayName)
    }

    @Test
    fun bridgeCountsMembersAndSocialObjectsAndReadsSurfacesAndStacks() {
        val bridge = RuntimeJson.bridge(
            """{"services":{"identity":{"members":[{},{}]},"social":{"objects":{"conversations":[{}],"presence":[{},{},{}]}}},
               "surface_runtime":{"surfaces":[
                 {"title":"Notes","actions":{"open":"/a"},"runtime_state":{"details":[["Kind","note"],{"label":"","value":""},{"label":"Size","value":"2"}],"actions":{"skip":"/b"}},
                  "content_source":{"kind":"panel","url":""},"placement":{"mode":"field_anchored","stack_id":"field","metadata":[["Pin","yes"]]},"permissions":{"can_field_anchor":true}},
                 {"surface_id":"s2","runtime_state":{"summary":""},"service_binding":{"service":"time","actions":{"open_calendar":"/c","blank":""}}},
                 {"surface_id":"s3"}],
               "stacks":[{"surface_order":["s2","","s3"],"focused_surface_id":""}]}}""",
        )
        assertEquals(2, bridge.memberCount)
        assertEquals(SocialObjects(conversations = 1, presence = 3), bridge.socialObjects)

        val (notes, timeSurface, bare) = bridge.surfaceRuntime.surfaces
        assertEquals("surface_0", notes.surfaceId)
        assertEquals(listOf(RuntimeAction("open", "Open", "/a")), notes.actions)
        assertEquals(listOf("Kind" to "note", "Size" to "2"), notes.details)
        assertEquals(null, notes.sourceUrl)
        assertEquals(listOf("Pin" to "yes"), notes.placementDetails)
        assertEquals(Triple("field_anchored", "field", true), Triple(notes.placementMode, notes.placementStackId, notes.canFieldAnchor))
        assertEquals("s2" to "time", timeSurface.title to timeSurface.summary)
        assertEquals(listOf(RuntimeAction("open_calendar", "Open calendar", "/c")), timeSurface.actions)
        assertEquals("Runtime surface", bare.summary)
        assertEquals(false, bare.canFieldAnchor)

        val stack = bridge.surfaceRuntime.stacks.single()
        assertEquals("stack_0", stack.stackId)
        assertEquals("horizontal", stack.orientation)
        assertEquals(null, stack.focusedSurfaceId)
        assertEquals(listOf("s2", "s3"), stack.surfaceOrder)
    }
}
