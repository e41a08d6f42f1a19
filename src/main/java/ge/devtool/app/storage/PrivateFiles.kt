/*
 * Writes a file's text after narrowing its permissions.
 */
package ge.devtool.app.storage

import java.io.File

object PrivateFiles {
    /** Replaces the file's text; the file is readable and writable by its owner alone. */
    fun writeText(file: File, text: String) {
        file.createNewFile()
        // Clearing access for everyone, then granting read and write to the owner, leaves others
        // none.
        file.setReadable(false, false)
        file.setWritable(false, false)
        file.setExecutable(false, false)
        file.setReadable(true, true)
        file.setWritable(true, true)
        file.writeText(text)
    }
}
