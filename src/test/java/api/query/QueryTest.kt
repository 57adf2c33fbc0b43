/*
 * Checks the JSON objects that the comment query and settings classes build with toJson or
 * toJsonObject: which keys appear, in what order, and what defaults fill fields left unset. The
 * settings are compared as whole serialized strings, so their key order is part of what is
 * checked.
 */
package api.query

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * The JSON bodies the comment queries and settings send.
 */
class QueryTest {
    @Test
    fun listQueryAddsPagingAndSortToTheBaseFields() {
        val q = ListQuery()
        q.domain = "landscape.server-main.example"
        q.path = "/l/634"
        var json = q.toJson()
        // The base fields come first and the sort and paging keys after them; left unset, sort
        // reads newest, commenterToken reads anonymous and per_page reads 0.
        assertEquals(listOf("commenterToken", "domain", "path", "sort", "page", "per_page"), json.keys.toList())
        assertEquals(JsonPrimitive("newest"), json["sort"])
        assertEquals(JsonPrimitive("anonymous"), json["commenterToken"])
        assertEquals(0, (json["per_page"] as JsonPrimitive).int)

        q.setSort("oldest")
        q.setPage(2)
        q.setPerPage(25)
        json = q.toJson()
        assertEquals(JsonPrimitive("oldest"), json["sort"])
        assertEquals(2, (json["page"] as JsonPrimitive).int)
        assertEquals(25, (json["per_page"] as JsonPrimitive).int)
        assertEquals(JsonPrimitive("/l/634"), json["path"])
    }

    @Test
    fun settingsWriteTheirFieldsInAFixedOrder() {
        val s = CommenterSettings()
        s.commenterToken = "t1"
        s.commenterHex = "ab"
        assertEquals("""{"commenterHex":"ab","commenterToken":"t1"}""", s.toJsonObject().toString())

        val n = CommenterNameSettings()
        assertEquals("""{"commenterToken":"","name":""}""", n.toJsonObject().toString())

        val p = ParentHexSettings()
        p.commenterToken = "t2"
        p.path = "/l/7"
        // An unset domain is written as an empty string, and an unset parentHex as root.
        assertEquals(
            """{"commenterToken":"t2","domain":"","path":"/l/7","parentHex":"root"}""",
            p.toJsonObject().toString()
        )
        p.parentHex = "ff01"
        assertEquals(JsonPrimitive("ff01"), p.toJsonObject()["parentHex"])
    }
}
