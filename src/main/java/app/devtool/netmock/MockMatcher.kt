/*
 * Picks which saved mock answers a request. matchingMocks drops mocks whose group is gone, and
 * match narrows those to mocks of active groups that fit the request, then prefers a picked rule.
 * A mock fits when its method, host and path, scheme, query pairs and tags agree with the request.
 * summaries lists every mock with its eligibility, and toMatch only pairs a mock with a hit count
 * that the caller keeps. The object holds no state, so its calls need no order.
 */
package app.devtool.netmock

import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.NetworkMock

object MockMatcher {

    /** Mocks without a group, or whose group still exists; a mock of a removed group never fires. */
    fun matchingMocks(mocks: List<NetworkMock>, groups: List<MockGroup>): List<NetworkMock> {
        val groupIds = groups.mapTo(HashSet()) { it.id }
        return mocks.filter { mock -> mock.groupId == null || mock.groupId in groupIds }
    }

    /** The first fitting mock whose id was picked, else the first fitting mock, else null. */
    fun match(
        mocks: List<NetworkMock>,
        groups: List<MockGroup>,
        activeGroupIds: Set<String>,
        method: String,
        url: String,
        query: String?,
        tags: Collection<String>,
        isSecure: Boolean,
        pickedRules: Set<String>,
    ): NetworkMock? {
        val requestPairs = queryPairs(query)
        val requestPath = pathOf(url)
        val fitting = matchingMocks(mocks, groups).filter { mock ->
            (mock.groupId == null || mock.groupId in activeGroupIds) &&
                mock.method.equals(method, ignoreCase = true) &&
                pathOf(mock.url) == requestPath &&
                schemeAgrees(mock.url, isSecure) &&
                requestPairs.containsAll(queryPairs(mock.url.substringAfter('?', ""))) &&
                tags.containsAll(mock.tags)
        }
        // With nothing picked, list order decides, and no fitting mock gives null.
        return fitting.firstOrNull { it.id in pickedRules } ?: fitting.firstOrNull()
    }

    fun toMatch(mock: NetworkMock, hitCount: Int): MockMatch = MockMatch(mock, hitCount)

    fun summaries(mocks: List<NetworkMock>, groups: List<MockGroup>): List<MockSummary> {
        val eligible = matchingMocks(mocks, groups).toSet()
        return mocks.map { MockSummary(it.id, it.method, it.url, it in eligible) }
    }

    // Example: "https://api.test/users?page=2" gives "api.test/users".
    private fun pathOf(url: String): String =
        url.removePrefix("http://").removePrefix("https://").substringBefore('?')

    // A mock url without a scheme fits both plain and secure requests.
    private fun schemeAgrees(mockUrl: String, isSecure: Boolean): Boolean = when {
        mockUrl.startsWith("https://") -> isSecure
        mockUrl.startsWith("http://") -> !isSecure
        else -> true
    }

    // Example: "a=1&b=2" gives {"a=1", "b=2"}.
    private fun queryPairs(query: String?): Set<String> =
        query.orEmpty().split('&').filterTo(HashSet()) { it.isNotEmpty() }
}
