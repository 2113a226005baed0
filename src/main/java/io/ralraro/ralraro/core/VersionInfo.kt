/*
 * Exposes fixed build identifiers as constants, readable anywhere without setup or call order.
 */
package io.ralraro.ralraro.core

object VersionInfo {
    val version: String = "2.25.0"
    val gitCommit: String = "67dc5902a9185a98af6a17aec82676934133882b"
    val gitShortCommit: String = "67dc5902"
    val group: String = "io.ralraro"
    val name: String = "ralraro-core"

    /**
     * Prefixes the version with a v, for example v2.25.0.
     */
    fun describe(): String {
        return "v$version"
    }
}
