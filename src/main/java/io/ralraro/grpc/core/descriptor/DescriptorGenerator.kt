/*
 * Writes a spec's descriptor set with protoc. Imports that are not files beside the spec but that
 * ProtoUrlRegistry knows are read through ProtoFileCache into a temporary include folder first.
 */
package io.ralraro.grpc.core.descriptor

import io.ralraro.grpc.protocache.ProtoFileCache
import io.ralraro.grpc.protocache.ProtoUrlRegistry
import java.io.File
import java.nio.file.Files

object DescriptorGenerator {
    private val importPattern = Regex("""^\s*import\s+(?:public\s+|weak\s+)?"([^"]+)"\s*;""", RegexOption.MULTILINE)

    fun generate(protoPath: String, descPath: String) {
        val spec = File(protoPath).absoluteFile
        val includeDir = Files.createTempDirectory("proto-imports").toFile()
        try {
            writeImports(spec.readText(), spec.parentFile, includeDir, mutableSetOf())
            val protoc = ProcessBuilder(
                "protoc", "--include_imports", "--descriptor_set_out=$descPath",
                "-I", spec.parent, "-I", includeDir.path, spec.path
            ).redirectErrorStream(true).start()
            val output = protoc.inputStream.bufferedReader().readText()
            if (protoc.waitFor() != 0)
                throw IllegalStateException("protoc failed for $protoPath: $output")
        } finally {
            includeDir.deleteRecursively()
        }
    }

    // Follows the imports of each file read, so what a fetched file imports is fetched too.
    private fun writeImports(protoText: String, specDir: File, includeDir: File, seen: MutableSet<String>) {
        importPattern.findAll(protoText).map { it.groupValues[1] }.filter(seen::add).forEach { name ->
            val local = File(specDir, name)
            val text = when {
                local.isFile -> local.readText()
                ProtoUrlRegistry.containsProto(name) -> ProtoFileCache.readProto(name)?.also {
                    File(includeDir, name).apply { parentFile.mkdirs() }.writeText(it)
                }
                else -> null
            }
            text?.let { writeImports(it, specDir, includeDir, seen) }
        }
    }
}
