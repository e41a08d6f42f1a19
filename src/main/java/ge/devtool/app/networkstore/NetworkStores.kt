/*
 * Builds the network devtool's stores once and wires them together. A single PairCounter is handed
 * to both the group selector and the mock store, so they share the same hit counts. The stream
 * store keeps messages only for transactions that the log store reports having.
 */
package ge.devtool.app.networkstore

import app.devtool.netmock.GroupSelector
import app.devtool.netmock.MockRepository
import app.devtool.netmock.PairCounter
import app.devtool.netmock.RunContextTracker

import java.io.File

/**
 * Creates and connects the stores of the network devtool.
 */
class NetworkStores internal constructor(file: File) {
    private val runContextTracker = RunContextTracker()

    private val hitCounters = PairCounter()

    private val groupSelector = GroupSelector(hitCounters)

    val picked = PickedMockRules()

    val groups: MockGroupStore = MockGroupStore(groupSelector)

    val mocks = NetworkMockStore(groups, groupSelector, picked, hitCounters)

    /**
     * The filter reads logs on each call, and logs is assigned on the next line, so the filter
     * must not run before construction finishes.
     */
    val streams = NetworkStreamStore { id -> logs.hasTransaction(id) }
    val logs: NetworkLogStore = NetworkLogStore(file, runContextTracker, streams)

    private val mockFacade: MockRepository = MockRepository(mocks, groups, logs)

    fun getDataStore(): RunContextTracker = runContextTracker

    fun getMockLookup(): GroupSelector = groupSelector

    fun getMockFacade(): MockRepository = mockFacade
}
