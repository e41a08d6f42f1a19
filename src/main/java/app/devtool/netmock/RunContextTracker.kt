/*
 * Holds the current run context in an atomic reference and stamps it onto network transactions
 * that lack a run id.
 */
package app.devtool.netmock

import ge.devtool.app.model.NetworkTransaction
import java.util.concurrent.atomic.AtomicReference

class RunContextTracker : TransactionMapper {

    data class RunContext(
        val runId: String,
        val pipelineId: String?,
        val flowId: String?,
        val flowName: String?,
        val stepIndex: Int?,
    )

    private val current = AtomicReference<RunContext?>(null)

    fun setCurrent(context: RunContext?) {
        current.set(context)
    }

    fun clearCurrent() {
        current.set(null)
    }

    // Tags a transaction with the active run context unless it already carries a run id.
    override fun withRunContext(transaction: NetworkTransaction): NetworkTransaction {
        // A transaction that already has a run id keeps all its fields, so an earlier tag is never
        // overwritten; with no current context it is returned unchanged.
        if (transaction.runId != null) return transaction
        val ctx = current.get() ?: return transaction
        return transaction.copy(
            runId = ctx.runId,
            pipelineId = ctx.pipelineId,
            flowId = ctx.flowId,
            flowName = ctx.flowName,
            stepIndex = ctx.stepIndex,
        )
    }
}
