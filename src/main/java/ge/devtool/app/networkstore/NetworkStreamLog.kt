package ge.devtool.app.networkstore

import ge.devtool.app.model.NetworkStreamMessage

/**
 * Current state for one stream, keyed by its transaction id.
 */
data class NetworkStreamLog(
    val transactionId: String,
    val events: List<NetworkStreamMessage> = emptyList(),
    val eventsTrimmed: Int = 0,
    val closed: NetworkStreamMessage? = null,
)
