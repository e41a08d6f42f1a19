/*
 * Tracks which group names apply to requests by combining a reference-counted override set with
 * per-device registrations keyed by upper-cased device name, all under one lock. Each change calls
 * recompute, which publishes the union to a volatile field so lookups without a client id skip the
 * lock. Installing the override, or adding or removing a device's first or last entry, also drops
 * the PairCounter pairs keyed by null or by that device.
 */
package app.devtool.netmock

class GroupSelector(private val counters: PairCounter) {

    data class Selection(
        val groups: Set<String>?,
        val device: String?,
    )

    private val lock = Any()
    private var overrideGroups: Set<String>? = null
    private var refCount: Int = 0
    private val entries = mutableListOf<Pair<String, MutableSet<String>>>()

    @Volatile
    private var effectiveGroups: Set<String>? = null

    fun acquire(groups: Set<String>) = synchronized(lock) {
        // Only the first acquire sets the override; nested acquires keep the first caller's groups
        // and only raise the count.
        refCount++
        if (refCount == 1) {
            overrideGroups = groups
            recompute()
            counters.removeWithFirst(null)
        }
    }

    fun release() = synchronized(lock) {
        refCount--
        if (refCount <= 0) {
            // Clamping to 0 keeps an extra release from stopping the next acquire from installing
            // its groups.
            refCount = 0
            overrideGroups = null
            recompute()
        }
    }

    // Registers groups for a device; the returned callback unregisters exactly this entry.
    fun register(deviceName: String, groups: Set<String>): () -> Unit {
        val key = deviceName.uppercase()
        val entry: Pair<String, MutableSet<String>> = key to HashSet(groups)
        synchronized(lock) {
            val firstForDevice = entries.none { it.first == key }
            if (overrideGroups == null && entries.isEmpty()) {
                counters.removeWithFirst(null)
            }
            if (firstForDevice) {
                counters.removeWithFirst(key)
            }
            entries.add(entry)
            recompute()
        }
        // Removal goes by identity, so two equal registrations are undone one at a time and
        // calling the same callback twice does nothing the second time.
        return { releaseSelection(key, entry) }
    }

    fun selectionFor(clientId: String?): Selection {
        if (clientId == null) return Selection(effectiveGroups, null)
        val key = clientId.uppercase()
        return synchronized(lock) {
            val matches = entries.filter { it.first == key }
            if (matches.isNotEmpty()) {
                val union = HashSet<String>()
                matches.forEach { union.addAll(it.second) }
                Selection(union, key)
            } else {
                // A client with no registration of its own gets the override if set, otherwise the
                // union of all registrations.
                Selection(overrideGroups ?: effectiveGroups, null)
            }
        }
    }

    fun remapGroups(map: Map<String, String>) {
        if (map.isEmpty()) return
        synchronized(lock) {
            overrideGroups = overrideGroups?.let { remapSet(map, it) }
            entries.forEach { entry ->
                val remapped = remapSet(map, entry.second)
                // The Pair is immutable, so its set is refilled in place, keeping the pair the
                // register callback matches by identity; with {a to b}, {a, c} becomes {b, c}.
                entry.second.clear()
                entry.second.addAll(remapped)
            }
            recompute()
        }
    }

    // Union of the override groups and every registered device's groups; null when neither exists.
    private fun recompute() {
        effectiveGroups = if (overrideGroups == null && entries.isEmpty()) {
            null
        } else {
            (overrideGroups ?: emptySet()) + entries.flatMap { it.second }
        }
    }

    private fun remapSet(map: Map<String, String>, groups: Set<String>): Set<String> =
        groups.mapTo(HashSet()) { map[it] ?: it }

    private fun releaseSelection(deviceKey: String, entry: Pair<String, MutableSet<String>>) {
        synchronized(lock) {
            if (entries.removeIf { it === entry }) {
                val moreForDevice = entries.any { it.first == deviceKey }
                if (!moreForDevice) {
                    counters.removeWithFirst(deviceKey)
                }
                recompute()
            }
        }
    }
}
