/*
 * Plain value holding a name, a chain flag and a set of strings.
 */
package ge.devtool.app.networkstore

data class MockUser(
    val name: String,
    val isChain: Boolean,
    val turnsOn: Set<String>,
)
