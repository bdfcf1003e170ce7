/*
 * Checks how RuntimeJson.fieldNearby parses field payloads into places: which payload shape wins,
 * how geo points are placed around the reported location, and which entries are dropped.
 */
package com.calrivio.android

import com.calrivio.android.runtime.RuntimeJson
import org.junit.Assert.assertEquals
import org.junit.Test

class FieldRulesTest {
    @Test
    fun payloadShapesAreTakenInOrderFieldObjectsThenObjectsFieldThenGeo() {
        val geo = """"geo":[{"name":"Geo","lat":47.001,"lon":8}],"location":{"latitude":47,"longitude":8}"""
        val field = """"field":[{"name":"Field","category":"coffee","distance_meters":999.6,"bearingDegrees":10}]"""
        // A top-level field.objects list wins over objects.field and objects.geo; a title-only
        // entry gets type poi, an empty summary and no distance.
        val top = RuntimeJson.fieldNearby("""{"field":{"objects":[{"title":"Top"}]},"objects":{$field,$geo}}""").single()
        assertEquals(listOf("Top", "poi", "", null), listOf(top.title, top.type, top.summary, top.distanceMeters))
        // Next objects.field is read; its 999.6 m distance rounds to 1000 m in the summary.
        val fromField = RuntimeJson.fieldNearby("""{"objects":{$field,$geo}}""").single()
        assertEquals(listOf("Field", "coffee", "1000 m", 10.0), listOf(fromField.title, fromField.type, fromField.summary, fromField.bearingDegrees))
        assertEquals("Geo", RuntimeJson.fieldNearby("""{"objects":{$geo}}""").single().title)
    }

    @Test
    fun geoItemsAreOffsetFromTheLocationWithBearingsClockwiseFromNorth() {
        val places = RuntimeJson.fieldNearby(
            """{"objects":{"location":{"latitude":60,"longitude":8},"geo":[
            {"name":"North","latitude":60.001,"longitude":8},
            {"name":"West","lat":"60","lon":"7.998","source":"osm"},
            {"name":"East","latitude":60,"longitude":8.002,"address":{"display_name":"Quay 1"}}]}}""",
        )
        // Rows are bearing, north, east, distance. 0.001° of latitude gives 111.132 m, while
        // 0.002° of longitude at latitude 60 gives 111.32 m.
        val expected = listOf(
            listOf(0.0, 111.132, 0.0, 111.132),
            listOf(270.0, 0.0, -111.32, 111.32),
            listOf(90.0, 0.0, 111.32, 111.32),
        )
        places.zip(expected).forEach { (place, values) ->
            val actual = listOf(place.bearingDegrees!!, place.northMeters!!, place.eastMeters!!, place.distanceMeters!!)
            actual.zip(values).forEach { (value, wanted) -> assertEquals(place.title, wanted, value, 0.01) }
        }
        // A source, or an address display name, replaces the rounded distance as the summary.
        assertEquals(listOf("111 m", "osm", "Quay 1"), places.map { it.summary })
    }

    @Test
    fun placesWithoutATitleOrAFinitePositionAreSkipped() {
        val items = """[{"name":" POI ","lat":1,"lon":1},{"title":" ","lat":1,"lon":1},
            {"name":"Nowhere","latitude":"north","longitude":1},{"display_name":"Kept","lat":1,"lon":1}]"""
        val located = """"location":{"latitude":1,"longitude":1}"""
        // The padded POI name and the blank title both count as untitled, and Nowhere's
        // non-numeric latitude is not finite.
        assertEquals(listOf("Kept"), RuntimeJson.fieldNearby("""{"objects":{"geo":$items,$located}}""").map { it.title })
        // Without a longitude the location gives no origin, so no geo item survives.
        assertEquals(emptyList<Any>(), RuntimeJson.fieldNearby("""{"objects":{"geo":$items,"location":{"latitude":1}}}"""))
        val fieldObjects = RuntimeJson.fieldNearby("""{"objects":{"field":$items}}""")
        // Field objects need only a title, and carry no latitude even when lat is given.
        assertEquals(listOf("Nowhere" to null, "Kept" to null), fieldObjects.map { it.title to it.latitude })
    }
}
