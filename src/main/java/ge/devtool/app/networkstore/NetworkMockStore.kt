/*
 * Keeps the mock rules as one read-only list that is replaced whole under a lock on each edit and
 * published to both a volatile field and a StateFlow. Adding, removing or replacing a rule first
 * drops the hit counters whose second key is that rule's id, and replaceAll clears every counter.
 * matchMock reads the current snapshot without locking. It asks the group selector which groups
 * are firing for the device and lets MockMatcher pick a rule. It then increments the winner's
 * counter for that device and builds the match from the new count.
 */
package ge.devtool.app.networkstore

import app.devtool.netmock.GroupSelector
import app.devtool.netmock.MockMatch
import app.devtool.netmock.MockMatcher
import app.devtool.netmock.MockSummary
import app.devtool.netmock.PairCounter
import ge.devtool.app.model.NetworkMock

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the saved mock rules and matches requests against them.
 */
class NetworkMockStore internal constructor(
    private val groups: MockGroupStore,
    private val groupSelector: GroupSelector,
    private val pickedRules: PickedMockRules,
    private val hitCounters: PairCounter,
) {
    /**
     * Writers only swap this reference and never change a published list, so lock-free readers
     * such as getMocks and matchMock see a whole list.
     */
    @Volatile
    private var mocks: List<NetworkMock> = emptyList()
    private val lock = Any()
    private val mocksState = MutableStateFlow<List<NetworkMock>>(emptyList())

    val flow: StateFlow<List<NetworkMock>> = mocksState.asStateFlow()

    /** Current snapshot of the stored mocks. */
    fun getMocks(): List<NetworkMock> = mocks

    /**
     * Callers hold the lock, so the field and the flow take each edit in the same order.
     */
    private fun publish(list: List<NetworkMock>) {
        mocks = list
        mocksState.value = list
    }

    fun addMock(mock: NetworkMock) {
        synchronized(lock) {
            hitCounters.removeWithSecond(mock.id)
            publish(mocks + mock)
        }
    }

    fun removeMock(id: String) {
        synchronized(lock) {
            hitCounters.removeWithSecond(id)
            publish(mocks.filter { stored -> stored.id != id })
        }
    }

    /**
     * When no stored mock has this id, nothing changes, counters included; the mock is not
     * appended.
     */
    fun replaceMock(mock: NetworkMock) {
        synchronized(lock) {
            val index = mocks.indexOfFirst { stored -> stored.id == mock.id }
            if (index >= 0) {
                hitCounters.removeWithSecond(mock.id)
                val list = mocks.toMutableList()
                list[index] = mock
                publish(list)
            }
        }
    }

    fun replaceAll(list: List<NetworkMock>) {
        synchronized(lock) {
            hitCounters.clear()
            publish(list.toList())
        }
    }

    fun clear() = replaceAll(emptyList())

    /**
     * Runs without the lock and only resets counters; the stored list stays as it is.
     */
    fun releaseId(id: String) {
        hitCounters.removeWithSecond(id)
    }

    /** Matches a request against the current mocks and records the hit for the matched mock. */
    fun matchMock(
        method: String,
        url: String,
        query: String?,
        tags: Collection<String>,
        isSecure: Boolean,
        deviceId: String?,
    ): MockMatch? {
        // Copied to a local so the empty check and the match work on one snapshot even if another
        // thread publishes in between.
        val mocks = mocks
        if (mocks.isEmpty()) return null
        val firing = groupSelector.selectionFor(deviceId)
        val groups = groups.getGroups()
        val mock =
            MockMatcher.match(
                mocks = mocks,
                groups = groups,
                activeGroupIds = firing.groups.orEmpty(),
                method = method,
                url = url,
                query = query,
                tags = tags,
                isSecure = isSecure,
                pickedRules = pickedRules.rules(),
            ) ?: return null
        // Counts are kept per device and mock id, so one rule matched from two devices has two
        // separate counts.
        val hitCount = hitCounters.increment(firing.device, mock.id)
        return MockMatcher.toMatch(mock, hitCount)
    }

    /** True when any mock is eligible for matching. */
    fun hasMocks(): Boolean = MockMatcher.matchingMocks(mocks, groups.getGroups()).isNotEmpty()

    /** Per-mock summaries. */
    fun summarize(): List<MockSummary> = MockMatcher.summaries(mocks, groups.getGroups())
}
