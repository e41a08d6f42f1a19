/*
 * Prints error reports to standard error, the message line first, then the stack trace.
 */
package ge.devtool.app.storage

object AppLogger {
    /** Writes the tag, the message and the stack trace to standard error. */
    fun e(tag: String, message: String, throwable: Throwable) {
        System.err.println("E/$tag: $message")
        throwable.printStackTrace()
    }
}
