/*
 * Holds the same constant build metadata as its sibling objects, differing in package and name.
 */
package io.ralraro.ralraro.executable

object VersionInfo {
    val version: String = "2.25.0"
    val gitCommit: String = "67dc5902a9185a98af6a17aec82676934133882b"
    /**
     * A separate literal matching the first eight characters of gitCommit.
     */
    val gitShortCommit: String = "67dc5902"
    val group: String = "io.ralraro"
    val name: String = "ralraro-executable"

    fun describe(): String {
        return "v$version"
    }
}
