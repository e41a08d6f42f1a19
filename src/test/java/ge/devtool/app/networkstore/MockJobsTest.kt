/*
 * Tests the mock side of the stores: the facade that edits mocks, groups and filters, the
 * per-device group lookup, request matching through matchMock, and hit counting. JUnit makes a new
 * instance and a new temporary directory for each test. The stores are built lazily on that
 * directory, so no state crosses from one test to another.
 */
package ge.devtool.app.networkstore

import app.devtool.netmock.MockMatch
import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.NetworkMock
import ge.devtool.app.model.NetworkTransaction
import java.io.File
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MockJobsTest {
    @TempDir lateinit var dir: File

    private val stores by lazy { NetworkStores(File(dir, "log.jsonl")) }

    /**
     * The defaults describe a secure GET with no query, no tags and no device.
     */
    private fun match(
        url: String,
        device: String? = null,
        method: String = "GET",
        query: String? = null,
        tags: Collection<String> = emptyList(),
        isSecure: Boolean = true,
    ) = stores.mocks.matchMock(method, url, query, tags, isSecure, device)

    @Test
    fun `mock rules and groups are managed through the facade`() = runBlocking {
        val facade = stores.getMockFacade()
        facade.replaceAll(listOf(NetworkMock("m1", "GET", "/a")), listOf(MockGroup("g1")))
        facade.addMock(NetworkMock("m2", "GET", "/b"))
        // removeMock is expected to leave m1 in place with the given POST method, not to drop it.
        facade.removeMock(NetworkMock("m1", "POST", "/a"))
        assertEquals(listOf(NetworkMock("m1", "POST", "/a"), NetworkMock("m2", "GET", "/b")), stores.mocks.getMocks())
        facade.deleteMock("m1")
        assertEquals(listOf("m2"), stores.mocks.getMocks().map { it.id })

        facade.setLogFilter(setOf("ads.test"))
        stores.logs.recordTransaction(NetworkTransaction("t1", "https://ads.test/x"))
        facade.clearAll()
        // t1 falls to the host filter; t2 is kept only because clearAll also lifted that filter.
        stores.logs.recordTransaction(NetworkTransaction("t2", "https://ads.test/x"))
        assertTrue(stores.mocks.getMocks().isEmpty() && stores.groups.getGroups().isEmpty())
        assertEquals(listOf("t2"), stores.logs.state.value.map { it.id })

        facade.addGroup(MockGroup("old"))
        stores.getMockLookup().register("Pixel", setOf("old"))
        // Starting undispatched subscribes before setGroupOverrides emits, so the update is not
        // missed.
        val update = async(start = CoroutineStart.UNDISPATCHED) { stores.groups.updates.first() }
        facade.setGroupOverrides(mapOf("old" to "new"))
        assertEquals(mapOf("old" to "new"), update.await())
        // Registered as "Pixel" but found as "pixel", now with the overridden group name.
        assertEquals(setOf("new"), stores.getMockLookup().selectionFor("pixel").groups)

        val removal = async(start = CoroutineStart.UNDISPATCHED) { stores.groups.removals.first() }
        facade.removeGroupById("old")
        assertEquals("old", removal.await())
        assertTrue(stores.groups.getGroups().isEmpty())

        facade.setGroupFilter(setOf("new"))
        assertEquals(setOf("new"), stores.groups.selection.value)
    }

    @Test
    fun `requests match the mocks of the device's groups and count hits`() {
        assertNull(match("https://api.test/a"))
        assertFalse(stores.mocks.hasMocks())

        val facade = stores.getMockFacade()
        val mockA = NetworkMock("a", "GET", "https://api.test/a", groupId = "g1")
        facade.replaceAll(
            listOf(mockA, NetworkMock("b", "GET", "api.test/b", groupId = "g2"), NetworkMock("c", "GET", "api.test/c")),
            listOf(MockGroup("g1"), MockGroup("g2")),
        )
        val lookup = stores.getMockLookup()
        val releaseOne = lookup.register("one", setOf("g1"))
        lookup.register("two", setOf("g2"))

        // The "?x=1" in the url is dropped from the path, and this first hit counts 1.
        assertEquals(MockMatch(mockA, 1), match("https://api.test/a?x=1", "one"))
        assertNull(match("https://api.test/b", "one"))
        assertEquals("c", match("http://api.test/c", "one", isSecure = false)?.mock?.id)
        // With no device, mocks of both groups are expected to fit.
        assertEquals(listOf("a", "b"), listOf(match("https://api.test/a"), match("https://api.test/b")).map { it?.mock?.id })

        // "ONE" shares the count of "one", so the hits go 2, then 3.
        assertEquals(listOf(2, 3), listOf(match("https://api.test/a", "one"), match("https://api.test/a", "ONE")).map { it?.hitCount })
        releaseOne()
        lookup.register("one", setOf("g1"))
        // Registering the device again restarts its count at 1.
        assertEquals(1, match("https://api.test/a", "one")?.hitCount)
        facade.addMock(mockA)
        // Adding the mock again also restarts the count.
        assertEquals(1, match("https://api.test/a", "one")?.hitCount)

        facade.removeGroupById("g1")
        assertNull(match("https://api.test/a", "one"))
        assertTrue(stores.mocks.hasMocks())
        // addMock appended a second a, so the list is a, b, c, a, and both copies of a lost their
        // group g1.
        assertEquals(listOf(false, true, true, false), stores.mocks.summarize().map { it.eligible })
    }

    @Test
    fun `a request must fit method, scheme, query pairs and tags, and a picked rule wins`() {
        val strict = NetworkMock("strict", "POST", "https://api.test/login?v=2&lang=en", tags = setOf("auth"))
        stores.getMockFacade().setMocks(listOf(strict, NetworkMock("picked", "post", "api.test/login")))
        val query = "lang=en&v=2&extra=1"

        // strict is first and fits: "post" matches "POST", its two pairs are among the three given
        // in another order, and auth is among the tags.
        assertEquals("strict", match("https://api.test/login", method = "post", query = query, tags = listOf("auth", "x"))?.mock?.id)
        // Without the auth tag, strict drops out, which leaves the unschemed picked rule.
        assertEquals("picked", match("https://api.test/login", method = "POST", query = query, tags = listOf("x"))?.mock?.id)
        // strict needs https, while picked has no scheme.
        assertEquals("picked", match("http://api.test/login", method = "POST", query = query, tags = listOf("auth"), isSecure = false)?.mock?.id)
        // Query "v=2" lacks lang=en.
        assertEquals("picked", match("https://api.test/login", method = "POST", query = "v=2", tags = listOf("auth"))?.mock?.id)
        assertNull(match("https://api.test/login", method = "GET", query = query, tags = listOf("auth")))

        stores.picked.setRules(setOf("picked"))
        // Both rules fit, and picked wins even though strict comes first.
        assertEquals("picked", match("https://api.test/login", method = "POST", query = query, tags = listOf("auth"))?.mock?.id)
    }

    @Test
    fun `acquire overrides unregistered clients until the last release`() {
        val lookup = stores.getMockLookup()
        val first = lookup.register("dev", setOf("g1"))
        lookup.register("dev", setOf("g2"))
        // Releasing the first registration, even twice, leaves the later one in force.
        first()
        first()
        assertEquals(setOf("g2"), lookup.selectionFor("dev").groups)

        lookup.acquire(setOf("o1"))
        lookup.acquire(setOf("o2"))
        // Only the first acquired set is used for unregistered clients; registered clients keep
        // their own groups.
        assertEquals(setOf("o1"), lookup.selectionFor("other").groups)
        assertEquals(setOf("g2"), lookup.selectionFor("dev").groups)
        lookup.release()
        assertEquals(setOf("o1"), lookup.selectionFor("other").groups)
        lookup.release()
        // Two acquires need two releases before "other" falls back to g2.
        assertEquals(setOf("g2"), lookup.selectionFor("other").groups)
    }
}
