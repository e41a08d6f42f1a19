package ge.devtool.app.model

/**
 * One live stream message of a transaction: kind is "event", "frame" or "closed".
 */
data class NetworkStreamMessage(
    val transactionId: String,
    val kind: String,
    val sequence: Long = 0L,
    val eventType: String? = null,
    val eventId: String? = null,
    val data: String? = null,
    val dataTruncated: Boolean = false,
    val direction: String? = null,
    val opcode: String? = null,
    val reason: String? = null,
    val error: String? = null,
    val closeReason: String? = null,
    val initiatedBy: String? = null,
)
