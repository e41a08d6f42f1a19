/*
 * Keeps thread-safe counts per (first, second) pair with a nullable first; the first increment for
 * a pair returns 1, and removal drops every pair matching one side.
 */
package app.devtool.netmock

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class PairCounter {
    private val counters = ConcurrentHashMap<Pair<String?, String>, AtomicInteger>()

    fun increment(first: String?, second: String): Int =
        counters.computeIfAbsent(first to second) { AtomicInteger(0) }.incrementAndGet()

    fun removeWithSecond(second: String) {
        counters.keys.removeIf { it.second == second }
    }

    fun removeWithFirst(first: String?) {
        counters.keys.removeIf { it.first == first }
    }

    fun clear() {
        counters.clear()
    }
}
