/*
 * Holds the picked rule ids; the volatile field lets readers on other threads see each newly set
 * copy.
 */
package ge.devtool.app.networkstore

/** The ids of the mock rules that the user picked; a picked rule wins over an earlier fitting one. */
class PickedMockRules {
    @Volatile private var ids: Set<String> = emptySet()

    fun rules(): Set<String> = ids

    fun setRules(ids: Set<String>) {
        // Copied so later changes to the caller's set don't reach the rules.
        this.ids = ids.toSet()
    }
}
