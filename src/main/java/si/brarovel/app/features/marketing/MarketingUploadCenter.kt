package si.brarovel.app.features.marketing

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Reactive bookkeeping for in-flight uploads, so the UI can show live progress per card.
 */
object MarketingUploadCenter {
    data class Transfer(
        val bookingId: String,
        val fileName: String,
        val sent: Long,
        val total: Long,
    )

    /** Files currently preparing: the n-th of the total. */
    data class Preparing(val index: Int, val total: Int)

    /** Active transfers keyed by id. */
    val transfers: SnapshotStateMap<Int, Transfer> = mutableStateMapOf()

    /** Upload errors per booking id. */
    val errors: SnapshotStateMap<String, List<String>> = mutableStateMapOf()

    /** Preparation errors per booking id. */
    val prepareErrors: SnapshotStateMap<String, List<String>> = mutableStateMapOf()

    /** What is currently being prepared, per booking id. */
    val preparing: SnapshotStateMap<String, Preparing> = mutableStateMapOf()

    /** How many files of the booking have already been uploaded. */
    val completed: SnapshotStateMap<String, Int> = mutableStateMapOf()

    fun begin(id: Int, bookingId: String, fileName: String, total: Long) {
        /**
         * Calling begin again for an existing id keeps its sent count, so progress does not jump
         * back to zero.
         */
        transfers[id] = Transfer(bookingId, fileName, transfers[id]?.sent ?: 0L, total)
    }

    fun progress(id: Int, sent: Long) {
        // Updates for unknown or finished ids are ignored, so late callbacks cannot recreate a
        // removed transfer.
        transfers[id]?.let { transfers[id] = it.copy(sent = sent) }
    }

    fun finish(id: Int, bookingId: String, error: String?) {
        transfers.remove(id)
        if (error != null) {
            errors[bookingId] = errors[bookingId].orEmpty() + error
        } else {
            // Only successful files are counted. Failed ones go to errors instead.
            completed[bookingId] = (completed[bookingId] ?: 0) + 1
        }
    }

    fun addPrepareError(bookingId: String, error: String) {
        prepareErrors[bookingId] = prepareErrors[bookingId].orEmpty() + error
    }

    /**
     * Clears both error kinds but keeps the completed count.
     */
    fun clearErrors(bookingId: String) {
        errors.remove(bookingId)
        prepareErrors.remove(bookingId)
    }

    /** Summary of active transfers for the card: file count + combined progress (0...1). */
    fun summary(bookingId: String): Pair<Int, Double>? {
        val list = transfers.values.filter { it.bookingId == bookingId }
        if (list.isEmpty()) return null
        // Each total counts as at least 1 to avoid dividing by zero. For example, 50 of 100 bytes
        // plus a zero-size file gives 50/101.
        val total = list.sumOf { maxOf(it.total, 1L) }
        val sent = list.sumOf { it.sent }
        // Capped at 1.0 in case the sent bytes exceed the declared total.
        return list.size to minOf(sent.toDouble() / total, 1.0)
    }

    /** Overall progress of all active transfers for the banner. */
    fun overall(): Pair<Int, Double> {
        val all = transfers.values
        // With no transfers this returns 0 files at 0.0 instead of null.
        if (all.isEmpty()) return 0 to 0.0
        val total = all.sumOf { maxOf(it.total, 1L) }
        val sent = all.sumOf { it.sent }
        return all.size to minOf(sent.toDouble() / total, 1.0)
    }
}
