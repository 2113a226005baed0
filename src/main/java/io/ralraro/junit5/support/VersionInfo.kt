/*
 * Holds fixed build metadata for this support module.
 */
package io.ralraro.junit5.support

object VersionInfo {
    val version: String = "2.25.0"
    val gitCommit: String = "67dc5902a9185a98af6a17aec82676934133882b"
    val gitShortCommit: String = "67dc5902"
    val group: String = "io.ralraro"
    val name: String = "junit5-support"

    /**
     * Returns the version with a "v" prefix.
     */
    fun describe(): String {
        return "v$version"
    }

}
