/*
 * Keeps an in-memory group list mirrored into a StateFlow, with every write taking a lock and
 * swapping in a new list. Removals and id remaps are broadcast on buffered shared flows, and a
 * remap goes to the selector before it is emitted. The selection is a separate state that no group
 * change touches.
 */
package ge.devtool.app.networkstore

import app.devtool.netmock.GroupSelector
import ge.devtool.app.model.MockGroup
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns the list of [MockGroup]s plus the streams for group removals, id remaps
 * and the current selection. Group mutations are serialized on a local lock.
 */
class MockGroupStore(private val selector: GroupSelector) {

    /**
     * getGroups reads this without the lock; the volatile write in replaceGroups makes each new
     * list visible to it.
     */
    @Volatile private var groups: List<MockGroup> = emptyList()
    private val lock = Any()

    private val mutableGroups = MutableStateFlow<List<MockGroup>>(emptyList())
    val flow: StateFlow<List<MockGroup>> = mutableGroups.asStateFlow()

    /**
     * tryEmit buffers up to 64 events for slow collectors; when nobody is collecting, an event is
     * simply dropped.
     */
    private val mutableRemovals = MutableSharedFlow<String>(extraBufferCapacity = 64)
    val removals: SharedFlow<String> = mutableRemovals.asSharedFlow()

    private val mutableUpdates = MutableSharedFlow<Map<String, String>>(extraBufferCapacity = 64)
    val updates: SharedFlow<Map<String, String>> = mutableUpdates.asSharedFlow()

    private val mutableSelection = MutableStateFlow<Set<String>?>(null)
    val selection: StateFlow<Set<String>?> = mutableSelection.asStateFlow()

    /** Passes the id remapping to the selector and emits it on [updates]. */
    fun publishUpdate(idUpdates: Map<String, String>) {
        // Empty maps are ignored, so neither the selector nor the collectors see no-op remaps.
        if (idUpdates.isEmpty()) return
        selector.remapGroups(idUpdates)
        mutableUpdates.tryEmit(idUpdates)
    }

    fun setSelection(ids: Set<String>?) {
        mutableSelection.value = ids
    }

    private fun replaceGroups(updated: List<MockGroup>) {
        groups = updated
        mutableGroups.value = updated
    }

    fun addGroup(group: MockGroup) = synchronized(lock) {
        replaceGroups(groups + group)
    }

    fun removeGroup(id: String) {
        synchronized(lock) {
            replaceGroups(groups.filterNot { it.id == id })
        }
        // Emitted after the lock is released, even when no group had that id.
        mutableRemovals.tryEmit(id)
    }

    fun updateGroup(group: MockGroup) = synchronized(lock) {
        val idx = groups.indexOfFirst { it.id == group.id }
        // An unknown id leaves the list unchanged and emits no new value.
        if (idx >= 0) replaceGroups(groups.toMutableList().also { it[idx] = group })
    }

    fun setGroups(groups: List<MockGroup>) {
        synchronized(lock) { replaceGroups(groups.toList()) }
    }

    fun getGroups(): List<MockGroup> = groups

    fun clear() = setGroups(emptyList())
}
