/*
 * Returns the last N non-blank lines of a text file without reading all of it: findTailOffset
 * scans backwards in fixed-size chunks, a LineCounter kept across chunks finds the byte where
 * those lines begin, and tail reads only from there to the end and decodes it as UTF-8.
 */
package app.devtool.netmock

import java.io.File
import java.io.RandomAccessFile

object FileTailer {

    fun tail(file: File, lineCount: Int, bufferSize: Int = 64 * 1024): List<String> {
        // A non-positive count or a path that is not a regular file yields an empty list, not an
        // error.
        if (lineCount <= 0 || !file.isFile) return emptyList()
        return RandomAccessFile(file, "r").use {
            val size = it.length()
            val startOffset = findTailOffset(it, size, lineCount, bufferSize)
            val length = (size - startOffset).toInt()
            val bytes = ByteArray(length)
            it.seek(startOffset)
            it.readFully(bytes)
            String(bytes, Charsets.UTF_8)
                .lineSequence()
                .filter { line -> line.isNotBlank() }
                .toList()
                .takeLast(lineCount)
        }
    }

    // Reads the file backwards chunk by chunk and returns the offset where the last
    // requestedLines non-blank lines begin, or 0 if the file holds fewer.
    private fun findTailOffset(
        file: RandomAccessFile,
        fileLength: Long,
        requestedLines: Int,
        bufferSize: Int,
    ): Long {
        var remaining = fileLength
        val buffer = ByteArray(bufferSize)
        val counter = LineCounter(requestedLines)

        while (remaining > 0) {
            val read = minOf(bufferSize.toLong(), remaining).toInt()
            remaining -= read
            file.seek(remaining)
            file.readFully(buffer, 0, read)
            // The counter keeps its state between chunks, so a line split across a chunk boundary
            // is still counted once.
            val startOffsetInBuffer = counter.countLines(buffer, read)
            if (startOffsetInBuffer >= 0) return remaining + startOffsetInBuffer
        }

        return 0L
    }

    // Counts newlines from the end of each chunk, ignoring those that only close blank lines.
    private class LineCounter(private val target: Int) {
        private var newlineCount = 0
        private var hasContentAfterLine = false

        fun countLines(buffer: ByteArray, length: Int): Int {
            for (index in length - 1 downTo 0) {
                val byte = buffer[index]
                if (byte == '\n'.code.toByte()) {
                    // A newline with only whitespace after it closes a blank line and is not
                    // counted; for "a\nb\n\nc\n" only the newlines at offsets 4 and 1 count, so a
                    // target of 2 returns 2, the start of b.
                    if (!hasContentAfterLine) continue
                    newlineCount += 1
                    hasContentAfterLine = false
                    // Returning index + 1 points just past the target-th counted newline, at the
                    // first byte of the earliest wanted line.
                    if (newlineCount == target) return index + 1
                } else if (!byte.isWhitespace()) {
                    hasContentAfterLine = true
                }
            }
            return -1
        }
    }

    private fun Byte.isWhitespace(): Boolean {
        // Negative bytes belong to multi-byte UTF-8 characters and count as content, never as
        // whitespace.
        if (this < 0) return false
        return this.toInt().toChar().isWhitespace()
    }
}
