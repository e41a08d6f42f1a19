/*
 * Parses a name/version token into a client, lowercasing the name; null or non-matching input
 * yields null.
 */
package ge.devtool.app.networkstore

import java.util.Locale

data class InterceptorClient(val platform: String, val version: String) {

    companion object {
        /**
         * Name is a letter plus up to 19 more characters, version a digit plus up to 39 more;
         * whitespace around the token is tolerated.
         */
        private val productPattern = Regex("""^\s*([A-Za-z][A-Za-z0-9_-]{0,19})/([0-9][0-9A-Za-z.+-]{0,39})\s*$""")

        fun parse(value: String?): InterceptorClient? {
            if (value == null) return null
            val match = productPattern.matchEntire(value) ?: return null
            val platform = match.groupValues[1].lowercase(Locale.ROOT)
            return InterceptorClient(platform, match.groupValues[2])
        }
    }
}
