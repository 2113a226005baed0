/*
 * Returns proto text for an import path from a fresh home-directory cache copy, otherwise from a
 * download through ProtoUrlRegistry.
 */
package io.ralraro.grpc.protocache

import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit

object ProtoFileCache {
    private val cacheDir = File(System.getProperty("user.home"), ".ralraro-grpc-cache/proto-cache").apply { mkdirs() }

    fun readProto(path: String): String? {
        val cachedFile = File(cacheDir, path.replace("/", "_"))

        if (cachedFile.exists() && isStale(cachedFile).not()) {
            return cachedFile.readText()
        }
        return ProtoUrlRegistry.fetchRemote(path)?.also { cachedFile.writeText(it) }
    }

    private fun isStale(file: File): Boolean {
        val lastModified = Instant.ofEpochMilli(file.lastModified())
        // Whole days are truncated, so a 47-hour-old file counts as 1 day and stays fresh.
        return ChronoUnit.DAYS.between(lastModified, Instant.now()) > 1
    }
}
