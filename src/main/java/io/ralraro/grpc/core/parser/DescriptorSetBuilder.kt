/*
 * Reads a descriptor set file written for a contract and builds its GrpcFeature: one scenario per
 * RPC of the services declared in the contract's own file.
 */
package io.ralraro.grpc.core.parser

import com.google.protobuf.DescriptorProtos.FileDescriptorSet
import com.google.protobuf.Descriptors.FileDescriptor
import io.ralraro.grpc.feature.GrpcFeature
import io.ralraro.grpc.impl.scenario.GrpcScenario
import java.io.File

class DescriptorSetBuilder private constructor(private val contractFile: File, private val pbFileName: String) {
    fun build(): GrpcFeature {
        val descriptorSet = File(pbFileName).inputStream().use { FileDescriptorSet.parseFrom(it) }
        // protoc lists dependencies before the files that import them.
        val files = mutableMapOf<String, FileDescriptor>()
        descriptorSet.fileList.forEach { file ->
            files[file.name] = FileDescriptor.buildFrom(file, file.dependencyList.map(files::getValue).toTypedArray())
        }
        val contract = files.getValue(contractFile.name)
        return GrpcFeature(contract.services.flatMap { service -> service.methods.map(::GrpcScenario) })
    }

    companion object {
        fun create(contractFile: File, pbFileName: String): DescriptorSetBuilder =
            DescriptorSetBuilder(contractFile, pbFileName)
    }
}
