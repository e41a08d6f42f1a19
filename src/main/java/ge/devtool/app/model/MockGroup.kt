/*
 * Names a mock group; mocks point to it through groupId.
 */
package ge.devtool.app.model

data class MockGroup(val id: String)
