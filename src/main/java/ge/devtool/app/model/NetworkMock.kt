package ge.devtool.app.model

/**
 * A saved mock rule: the request it matches and the response it answers with.
 */
data class NetworkMock(
    val id: String,
    val method: String,
    val url: String,
    val groupId: String? = null,
    val tags: Set<String> = emptySet(),
    val statusCode: Int = 200,
    val body: String = "",
)
