package app.devtool.netmock

/** One mock as listed: eligible when it can take part in matching. */
data class MockSummary(
    val id: String,
    val method: String,
    val url: String,
    val eligible: Boolean,
)
