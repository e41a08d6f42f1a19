/*
 * Declares one mapping step, applied to a transaction ahead of logging.
 */
package app.devtool.netmock

import ge.devtool.app.model.NetworkTransaction

/** Maps a transaction before it is logged. */
interface TransactionMapper {
    fun withRunContext(transaction: NetworkTransaction): NetworkTransaction
}
