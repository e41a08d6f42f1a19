/*
 * Keeps a bounded log of stream events for each transaction and publishes a fresh map through a
 * StateFlow. appendMessages runs under this object's monitor and looks only at the first 1000
 * messages of a batch. It keeps known kinds whose transaction passes idFilter, shortens their
 * fields and folds them into a copy of the map. Three limits are then applied: 500 events per
 * stream, 50 streams, and a total of 4000000 data characters. bufferedChars holds the summed data
 * length of the events currently kept, so every add and drop must adjust it.
 */
package ge.devtool.app.networkstore

import ge.devtool.app.model.NetworkStreamMessage

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns bounded live stream state, keyed by transaction id.
 */
class NetworkStreamStore(
    private val idFilter: (String) -> Boolean,
) {
    private val streamsState = MutableStateFlow<Map<String, NetworkStreamLog>>(emptyMap())
    val streams: StateFlow<Map<String, NetworkStreamLog>> = streamsState.asStateFlow()

    /** Total data length of all buffered stream events. */
    private var bufferedChars: Long = 0L

    fun appendMessages(messages: List<NetworkStreamMessage>) =
        synchronized(this) {
            // The 1000 cap is applied before filtering, so a message past that position is ignored
            // even when earlier ones were rejected.
            val accepted =
                messages
                    .asSequence()
                    .take(1000)
                    .filter { message -> message.kind in KNOWN_STREAM_KINDS && idFilter(message.transactionId) }
                    .toList()
            if (accepted.isEmpty()) {
                return@synchronized
            }
            // Observers never see a published map change. Removing and then putting a transaction
            // moves it to the end, so keys.first() is the stream updated least recently.
            val log = LinkedHashMap(streamsState.value)
            accepted.forEach { message ->
                val existing = log.remove(message.transactionId) ?: NetworkStreamLog(message.transactionId)
                val updated = applyMessage(existing, message.truncate())
                log[message.transactionId] = updated
            }
            // With 51 streams after a batch, the first key is evicted and its event sizes are
            // subtracted; a stream that only has a close message subtracts nothing.
            while (log.size > 50) {
                val eldest = log.keys.first()
                log.remove(eldest)?.events?.sumOf { it.sizeOf() }?.let { bufferedChars -= it }
            }
            // Runs after eviction, so only surviving streams give up events.
            trimBuffer(log)
            streamsState.value = log
        }

    fun clear() =
        synchronized(this) {
            streamsState.value = emptyMap()
            bufferedChars = 0L
        }

    private fun applyMessage(
        log: NetworkStreamLog,
        message: NetworkStreamMessage,
    ): NetworkStreamLog {
        // Only "closed" gets past the kind filter here; it records the close message, keeps the
        // events and adds no size.
        if (message.kind != "event" && message.kind != "frame") {
            return log.copy(closed = message)
        }
        // Duplicates and out-of-order events are skipped: a sequence must exceed the last kept
        // event's sequence, or 0 when there is none, so a first event with sequence 0 is dropped.
        if (message.sequence <= (log.events.lastOrNull()?.sequence ?: 0L)) {
            return log
        }
        bufferedChars += message.sizeOf()
        val events = log.events + message
        // With 500 kept and one added, overflow is 1: the oldest event is dropped, its size is
        // subtracted and eventsTrimmed grows by 1.
        val perStreamOverflow = (events.size - 500).coerceAtLeast(0)
        perStreamOverflow.takeIf { it > 0 }?.let { overflow ->
            bufferedChars -= events.take(overflow).sumOf { it.sizeOf() }
        }
        return log.copy(
            events = if (perStreamOverflow > 0) events.drop(perStreamOverflow) else events,
            eventsTrimmed = log.eventsTrimmed + perStreamOverflow,
        )
    }

    private fun trimBuffer(log: MutableMap<String, NetworkStreamLog>) {
        while (bufferedChars > 4000000L) {
            // Takes one event at a time from the first stream in map order that still has events;
            // it returns once none are left, even if the total is still over.
            val target = log.entries.firstOrNull { (_, stream) -> stream.events.isNotEmpty() } ?: return
            val stream = target.value
            val first = stream.events.first()
            bufferedChars -= first.sizeOf()
            target.setValue(
                stream.copy(
                    events = stream.events.drop(1),
                    eventsTrimmed = stream.eventsTrimmed + 1,
                ),
            )
        }
    }

    /**
     * Data is cut to 16384 characters and flagged as truncated, error is cut to 500 characters,
     * and the other text fields are cut to 256.
     */
    private fun NetworkStreamMessage.truncate(): NetworkStreamMessage {
        val payload = data
        // Sizes are measured after this, so one event adds at most 16384 to bufferedChars.
        val wasTruncated = payload != null && payload.length > 16384
        return copy(
            eventType = eventType?.take(256),
            eventId = eventId?.take(256),
            data = if (wasTruncated) payload.take(16384) else payload,
            dataTruncated = dataTruncated || wasTruncated,
            direction = direction?.take(256),
            opcode = opcode?.take(256),
            reason = reason?.take(256),
            error = error?.take(500),
            closeReason = closeReason?.take(256),
            initiatedBy = initiatedBy?.take(256),
        )
    }

    /**
     * Only the data length counts toward the buffer limit; the other fields are not counted.
     */
    private fun NetworkStreamMessage.sizeOf(): Long = data?.length?.toLong() ?: 0L

    companion object {
        private val KNOWN_STREAM_KINDS = setOf("event", "frame", "closed")
    }
}
