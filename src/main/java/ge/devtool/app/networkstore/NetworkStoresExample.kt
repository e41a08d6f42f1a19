/*
 * Runs the stores once from end to end. It sets a run context, logs two transactions, appends a
 * stream message, adds a group with two mocks, registers a device for that group, then matches.
 * The run context is set before recording so that the logged transactions carry it.
 */
package ge.devtool.app.networkstore

import app.devtool.netmock.RunContextTracker
import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.NetworkMock
import ge.devtool.app.model.NetworkStreamMessage
import ge.devtool.app.model.NetworkTransaction
import java.io.File

/** Creates the stores on the log file named by the first argument and runs each part once. */
fun main(args: Array<String>) {
    // Throws when no argument is given.
    val stores = NetworkStores(File(args.first()))

    stores.getDataStore().setCurrent(RunContextTracker.RunContext("run-1", "pipeline-1", "flow-1", "Login", 0))
    stores.logs.recordTransaction(NetworkTransaction("t1", "https://api.example.test/login", "{\"ok\":true}"))
    stores.logs.recordTransaction(NetworkTransaction("t2", "https://api.example.test/events"))
    println("Log:")
    stores.logs.state.value.forEach { println("  $it") }

    stores.streams.appendMessages(listOf(NetworkStreamMessage("t2", "event", sequence = 1, data = "hello")))
    println("Stream of t2: ${stores.streams.streams.value["t2"]}")

    val facade = stores.getMockFacade()
    facade.addGroup(MockGroup("checkout"))
    facade.addMock(NetworkMock("m1", "GET", "https://api.example.test/cart", groupId = "checkout", body = "[]"))
    facade.addMock(NetworkMock("m2", "POST", "https://api.example.test/pay", groupId = "checkout", statusCode = 402))
    stores.getMockLookup().register("pixel-8", setOf("checkout"))
    // Sends the same request twice, so the second match reports a higher hit count.
    repeat(2) {
        println("Match: ${stores.mocks.matchMock("GET", "https://api.example.test/cart", null, emptyList(), true, "pixel-8")}")
    }
    // No mock has this path, so this prints null.
    println("No match: ${stores.mocks.matchMock("GET", "https://api.example.test/other", null, emptyList(), true, "pixel-8")}")
}
