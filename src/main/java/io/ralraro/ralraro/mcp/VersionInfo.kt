/*
 * Holds constant build metadata for this module in a singleton object.
 */
package io.ralraro.ralraro.mcp

object VersionInfo {
    val version: String = "2.25.0"
    val gitCommit: String = "67dc5902a9185a98af6a17aec82676934133882b"
    val gitShortCommit: String = "67dc5902"
    val group: String = "io.ralraro"
    val name: String = "ralraro-mcp"

    /**
     * Built by string interpolation, so the result always follows the version field.
     */
    fun describe(): String {
        return "v$version"
    }
}
