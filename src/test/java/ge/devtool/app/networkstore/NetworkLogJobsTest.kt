/*
 * Tests the logging side of the stores: run context on recorded transactions, host filters, the
 * recording switch, the JSON-lines file and its reload, clearing, interceptor presence, stream
 * message merging, and FileTailer.tail.
 */
package ge.devtool.app.networkstore

import app.devtool.netmock.FileTailer
import app.devtool.netmock.RunContextTracker
import ge.devtool.app.model.NetworkStreamMessage
import ge.devtool.app.model.NetworkTransaction
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class NetworkLogJobsTest {
    @TempDir lateinit var dir: File

    // Appends run on the writer thread, so the file is polled for a bounded time.
    private fun awaitLines(file: File, count: Int): List<String> {
        val deadline = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < deadline) {
            val lines = if (file.exists()) file.readLines().filter { it.isNotBlank() } else emptyList()
            // Needs an exact count of non-blank lines, so it also waits for the file to empty
            // after clear.
            if (lines.size == count) return lines
            Thread.sleep(10)
        }
        error("file never held $count lines")
    }

    @Test
    fun `log traffic tags, filters, persists, reloads and clears`() {
        // The parent directory does not exist yet, and the store is expected to create it.
        val file = File(dir, "log/network.jsonl")
        val stores = NetworkStores(file)
        stores.getDataStore().setCurrent(RunContextTracker.RunContext("run-1", "p", "f", "Login", 2))
        stores.logs.setIgnoredHosts(setOf("ads.test"))
        stores.logs.recordTransaction(NetworkTransaction("a", "https://api.test/a", "data:image/png;base64,AAAA"))
        stores.logs.recordTransaction(NetworkTransaction("ad", "https://ads.test/x"))
        // User info and a port do not hide the ignored host.
        stores.logs.recordTransaction(NetworkTransaction("ad2", "https://user@ads.test:8443/x"))
        stores.logs.setRecording(false)
        stores.logs.recordTransaction(NetworkTransaction("off", "https://api.test/off"))
        stores.logs.setRecording(true)
        stores.logs.recordTransaction(NetworkTransaction("b", "https://api.test/b", "first"))
        // With the same id twice, the state keeps one b, while the file gets a line for each.
        stores.logs.recordTransaction(NetworkTransaction("b", "https://api.test/b", "second"))

        val kept = stores.logs.state.value
        assertEquals(listOf("a", "b"), kept.map { it.id })
        // Every kept transaction carries the run context set at the start.
        assertTrue(kept.all { it.runId == "run-1" && it.flowName == "Login" && it.stepIndex == 2 })
        assertEquals("data:image/png;base64,AAAA", kept[0].responseBody)
        // The file holds three lines: a and both writes of b.
        assertEquals(3, awaitLines(file, 3).size)

        val reloaded = NetworkStores(file).logs.state.value
        assertEquals(listOf("a", "b"), reloaded.map { it.id })
        // On reload, a's data URL body comes back null, and b holds its later body.
        assertEquals(listOf(null, "second"), reloaded.map { it.responseBody })
        assertEquals("run-1", reloaded[1].runId)

        stores.streams.appendMessages(listOf(NetworkStreamMessage("b", "event", sequence = 1)))
        stores.logs.clear()
        assertTrue(stores.logs.state.value.isEmpty())
        // clear also drops the live streams.
        assertTrue(stores.streams.streams.value.isEmpty())
        awaitLines(file, 0)
    }

    @Test
    fun `interceptor presence keeps the last well-formed client`() {
        val logs = NetworkStores(File(dir, "log.jsonl")).logs
        logs.onInterceptorSeen("OkHttp/4.12.0")
        // The user agent splits into a lower-cased name and the version.
        assertEquals(InterceptorClient("okhttp", "4.12.0"), logs.interceptorClient.value)
        val seen = logs.lastInterceptorSeenMs.value
        assertNotNull(seen)

        logs.onInterceptorSeen("not a client")
        assertEquals(InterceptorClient("okhttp", "4.12.0"), logs.interceptorClient.value)
        // A malformed value leaves the client as it was but still refreshes the seen time.
        assertTrue(logs.lastInterceptorSeenMs.value!! >= seen!!)

        logs.setInterceptorRewrites(true)
        assertEquals(true, logs.interceptorRewrites.value)
    }

    @Test
    fun `live streams keep logged events in order and mark them closed`() {
        val stores = NetworkStores(File(dir, "log.jsonl"))
        stores.logs.recordTransaction(NetworkTransaction("ws", "wss://api.test/socket"))
        // Sequence 2 repeats, the ping is not kept as an event, and "unknown" has no logged
        // transaction, so only one and two stay, plus the close.
        stores.streams.appendMessages(
            listOf(
                NetworkStreamMessage("ws", "frame", sequence = 1, data = "one"),
                NetworkStreamMessage("ws", "frame", sequence = 2, data = "two"),
                NetworkStreamMessage("ws", "frame", sequence = 2, data = "again"),
                NetworkStreamMessage("ws", "ping", sequence = 3),
                NetworkStreamMessage("unknown", "event", sequence = 1),
                NetworkStreamMessage("ws", "closed", closeReason = "bye"),
            ),
        )

        val streams = stores.streams.streams.value
        assertEquals(setOf("ws"), streams.keys)
        assertEquals(listOf("one", "two"), streams.getValue("ws").events.map { it.data })
        assertEquals("bye", streams.getValue("ws").closed?.closeReason)
    }

    @Test
    fun `tail gives the last non-blank lines across chunks`() {
        val file = File(dir, "tail.txt").apply { writeText("first\n\nsecond\nthird line\n  \nfourth\n\n") }
        // A 4-byte buffer forces reads over several chunks, and blank and whitespace-only lines
        // are skipped.
        assertEquals(listOf("second", "third line", "fourth"), FileTailer.tail(file, 3, bufferSize = 4))
        assertEquals(emptyList<String>(), FileTailer.tail(file, 0))
        // Asking for zero lines, or reading a missing file, gives an empty list.
        assertEquals(emptyList<String>(), FileTailer.tail(File(dir, "missing.txt"), 3))
    }
}
