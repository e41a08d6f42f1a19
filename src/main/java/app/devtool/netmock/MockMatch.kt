package app.devtool.netmock

import ge.devtool.app.model.NetworkMock

/** The mock that answers a request, and how often the device has hit it, this request included. */
data class MockMatch(val mock: NetworkMock, val hitCount: Int)
