/*
 * Gives one entry point over the mock, group and network-log stores, with most methods delegating
 * straight to a single store.
 */
package app.devtool.netmock

import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.NetworkMock
import ge.devtool.app.networkstore.MockGroupStore
import ge.devtool.app.networkstore.NetworkLogStore
import ge.devtool.app.networkstore.NetworkMockStore

class MockRepository(
    private val mockStore: NetworkMockStore,
    private val groupStore: MockGroupStore,
    private val logStore: NetworkLogStore,
) {
    fun replaceAll(mocks: List<NetworkMock>, groups: List<MockGroup>) {
        // The order is clear mocks, set groups, then load mocks, so the new mocks are added only
        // after the new groups are in place.
        mockStore.clear()
        groupStore.setGroups(groups)
        mockStore.replaceAll(mocks)
    }

    fun clearAll() {
        mockStore.clear()
        groupStore.clear()
        // Besides clearing both stores, a reset passes an empty ignored-host set to the log store.
        logStore.setIgnoredHosts(emptySet())
    }

    fun addMock(mock: NetworkMock) = mockStore.addMock(mock)

    fun removeMock(mock: NetworkMock) = mockStore.replaceMock(mock)

    fun deleteMock(id: String) = mockStore.removeMock(id)

    fun setMocks(mocks: List<NetworkMock>) = mockStore.replaceAll(mocks)

    fun deleteMocksByGroup(groupId: String) = mockStore.releaseId(groupId)

    fun addGroup(group: MockGroup) = groupStore.addGroup(group)

    fun removeGroup(group: MockGroup) = groupStore.updateGroup(group)

    fun removeGroupById(id: String) = groupStore.removeGroup(id)

    fun setGroupOverrides(map: Map<String, String>) = groupStore.publishUpdate(map)

    fun setGroupFilter(ids: Set<String>?) = groupStore.setSelection(ids)

    fun setLogFilter(ignoredHosts: Set<String>) = logStore.setIgnoredHosts(ignoredHosts)
}
