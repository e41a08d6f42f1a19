/*
 * Keeps the most recent network transactions in memory and appends each one as a JSON line to a
 * log file on a single background writer thread. Recording can be paused, and listed hosts are
 * filtered out before a transaction is mapped and stored. Once the file grows too large it is
 * compacted to its last lines. On first access, the in-memory list is rebuilt from the file's
 * tail. Separate state flows report when the interceptor was last seen, its parsed client and its
 * rewrite flag.
 */
package ge.devtool.app.networkstore

import app.devtool.netmock.FileTailer
import app.devtool.netmock.TransactionMapper
import ge.devtool.app.model.NetworkTransaction
import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.PrivateFiles
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json

class NetworkLogStore(
    private val logFile: File,
    private val transactionMapper: TransactionMapper,
    private val streamStore: NetworkStreamStore
) {

    companion object {
        private const val TAG = "NetworkLogStore"
        /**
         * Caps both the in-memory list and the number of lines kept on load and compaction.
         */
        private const val MaxEntries = 200
        private const val MaxFileBytes = 32L * 1024 * 1024
    }

    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    /**
     * One daemon thread keeps appends, compactions and clears in submission order and does not
     * keep the process alive.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "network-log-writer").apply { isDaemon = true }
    }

    // Loaded from the log file on first access.
    private val mutableState by lazy { MutableStateFlow(loadTransactions()) }
    val state: StateFlow<List<NetworkTransaction>> by lazy { mutableState.asStateFlow() }

    private val mutableRecording = MutableStateFlow(true)
    val recording: StateFlow<Boolean> = mutableRecording.asStateFlow()

    @Volatile private var ignoredHosts: Set<String> = emptySet()

    private val mutableLastInterceptorSeenMs = MutableStateFlow<Long?>(null)
    val lastInterceptorSeenMs: StateFlow<Long?> = mutableLastInterceptorSeenMs.asStateFlow()

    private val mutableInterceptorClient = MutableStateFlow<InterceptorClient?>(null)
    val interceptorClient: StateFlow<InterceptorClient?> = mutableInterceptorClient.asStateFlow()

    private val mutableInterceptorRewrites = MutableStateFlow<Boolean?>(null)
    val interceptorRewrites: StateFlow<Boolean?> = mutableInterceptorRewrites.asStateFlow()

    /**
     * Reading state forces the lazy load from the file if it has not happened yet.
     */
    fun hasTransaction(id: String): Boolean = state.value.any { it.id == id }

    fun setInterceptorRewrites(enabled: Boolean) {
        mutableInterceptorRewrites.value = enabled
    }

    fun onInterceptorSeen(version: String?) {
        mutableLastInterceptorSeenMs.value = System.currentTimeMillis()
        // The timestamp always updates, but a null or unparsable version keeps the previously seen
        // client.
        InterceptorClient.parse(version)?.let { mutableInterceptorClient.value = it }
    }

    fun setRecording(recording: Boolean) {
        mutableRecording.value = recording
    }

    fun setIgnoredHosts(hosts: Set<String>) {
        ignoredHosts = hosts
    }

    fun recordTransaction(transaction: NetworkTransaction) {
        if (!mutableRecording.value) return
        if (isIgnored(transaction)) return

        val entry = transactionMapper.withRunContext(transaction)

        // An existing id is replaced in place; a new one is appended and the oldest entries are
        // dropped past the cap, so 201 entries keep the last 200.
        mutableState.update { current ->
            val idx = current.indexOfFirst { it.id == entry.id }
            if (idx >= 0) {
                current.toMutableList().also { it[idx] = entry }
            } else {
                val next = current + entry
                if (next.size > MaxEntries) next.drop(next.size - MaxEntries) else next
            }
        }

        // Replacements are appended too, so the file can hold several lines for one id; loading
        // collapses them.
        persistTransaction(entry)
    }

    private fun isIgnored(transaction: NetworkTransaction): Boolean {
        val hosts = ignoredHosts
        if (hosts.isEmpty()) return false
        // Hosts are matched exactly, with no case folding or subdomain matching; a URL with no
        // extractable host is never ignored.
        return extractHost(transaction.url)?.let { it in hosts } ?: false
    }

    private fun extractHost(url: String): String? {
        // Without a scheme separator, the whole URL is treated as starting at the authority.
        val withoutScheme = url.substringAfter("://", url)
        val authority = withoutScheme.takeWhile { it != '/' && it != '?' }
        // Drops user info and any port, so "user@host:8443" compares as "host" and "[::1]:80" as "[::1]".
        return authority.substringAfterLast('@').replace(Regex(":\\d*$"), "").ifBlank { null }
    }

    fun clear() {
        mutableState.value = emptyList()
        streamStore.clear()
        // The truncation is queued behind pending appends, so writes queued before clear do not
        // survive it.
        executor.execute {
            try {
                if (logFile.exists()) {
                    logFile.writeText("")
                }
            } catch (t: Throwable) {
                AppLogger.e(TAG, "clear failed", t)
            }
        }
    }

    private fun persistTransaction(transaction: NetworkTransaction) {
        executor.execute {
            try {
                logFile.parentFile?.let { parent ->
                    if (!parent.exists()) parent.mkdirs()
                }

                val line = json.encodeToString(NetworkTransaction.serializer(), dropImageBody(transaction)) + "\n"
                logFile.appendText(line)

                // Past 32 MiB the file is rewritten to its last MaxEntries lines.
                if (logFile.length() > MaxFileBytes) {
                    compact()
                }
            } catch (t: Exception) {
                AppLogger.e(TAG, "append failed", t)
            }
        }
    }

    /** Drops data:image response bodies before the transaction is written to the log file. */
    private fun dropImageBody(transaction: NetworkTransaction): NetworkTransaction {
        if (transaction.responseBody?.startsWith("data:image/") != true) return transaction
        return transaction.copy(responseBody = null)
    }

    private fun compact() {
        try {
            val tail = readLines(MaxEntries)
            PrivateFiles.writeText(logFile, tail.joinToString(separator = "\n", postfix = "\n"))
        } catch (t: Exception) {
            AppLogger.e(TAG, "compaction failed", t)
        }
    }

    private fun loadTransactions(): List<NetworkTransaction> {
        if (!logFile.exists() || logFile.length() == 0L) return emptyList()
        return try {
            // Corrupt lines are skipped. associateBy keeps the last line for each id at the
            // position of that id's first line, so a request that was logged and then replaced
            // loads once, with its final data.
            readLines(MaxEntries)
                .mapNotNull { line ->
                    runCatching { json.decodeFromString(NetworkTransaction.serializer(), line) }.getOrNull()
                }
                .associateBy { it.id }
                .values
                .toList()
        } catch (t: Exception) {
            AppLogger.e(TAG, "load failed", t)
            emptyList()
        }
    }

    private fun readLines(lines: Int): List<String> = FileTailer.tail(logFile, lines)
}
