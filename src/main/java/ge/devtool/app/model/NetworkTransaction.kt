package ge.devtool.app.model

import kotlinx.serialization.Serializable

/**
 * One intercepted network transaction, written to the log file as one JSON line.
 */
@Serializable
data class NetworkTransaction(
    val id: String,
    val url: String,
    val responseBody: String? = null,
    val runId: String? = null,
    val pipelineId: String? = null,
    val flowId: String? = null,
    val flowName: String? = null,
    val stepIndex: Int? = null,
)
