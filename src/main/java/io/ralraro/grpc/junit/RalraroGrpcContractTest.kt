/*
 * Turns each spec path into gRPC scenarios and exposes them as JUnit dynamic tests. First a .pb
 * descriptor file named after each spec and its place in the list is written, so specs that share
 * a file name get their own files, and getScenariosFrom then reads it back by that same name, so
 * this order must hold. Each dynamic test runs its scenario through runTest,
 * records coverage in the shared companion list and then asserts success. The registered callback
 * later deletes those files and reports the coverage.
 */
package io.ralraro.grpc.junit

import io.ralraro.core.utilities.ContractPathData
import io.ralraro.grpc.core.coverage.RpcCoverage
import io.ralraro.grpc.core.descriptor.DescriptorGenerator
import io.ralraro.grpc.core.license.LicenseMode
import io.ralraro.grpc.core.license.check
import io.ralraro.grpc.core.parser.DescriptorSetBuilder
import io.ralraro.grpc.core.runner.GrpcTestRun
import io.ralraro.grpc.core.scenario.GrpcScenario
import io.ralraro.grpc.core.util.endTest
import io.ralraro.grpc.core.util.failureReason
import io.ralraro.grpc.core.util.isStreaming
import io.ralraro.grpc.core.util.log
import io.ralraro.grpc.core.util.print
import io.ralraro.grpc.core.util.specPaths
import io.ralraro.license.core.LicenseResolver
import io.ralraro.test.ResultAssert
import java.io.File
import java.util.stream.Stream
import kotlin.streams.asStream
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory
import org.junit.jupiter.api.extension.ExtendWith

@ExtendWith(value = [AfterRalraroGrpcContractTestExecutionCallback::class])
interface RalraroGrpcContractTest {

    @TestFactory
    fun grpcContractTests(): Stream<DynamicTest> {
        val specPaths = specPaths()
        // Must run before getScenariosFrom, which expects these .pb files to exist already.
        createTempDescriptorSetFiles(specPaths)
        // The zero-based index from mapIndexed feeds runTest's numbering of each scenario.
        return getScenariosFrom(specPaths)
            .mapIndexed { index, testScenario ->
                DynamicTest.dynamicTest(testScenario.name) {
                    val testRun = runTest(testScenario, index)
                    val testResult = testRun.result()
                    val response = testRun.response()

                    // Coverage is recorded before the assertion, so a failing scenario still adds
                    // its response to the report.
                    RpcCoverage.Recorder.record(
                        rpcCoverageList,
                        RpcCoverage(
                            serviceName = testScenario.serviceName,
                            rpcResponses = listOf(response),
                            rpcSpecHashes = listOf(testScenario.request.toString())
                        )
                    )
                    ResultAssert.assertThat(testResult).isSuccess()
                }
            }.asStream()
    }

    fun createTempDescriptorSetFiles(specPaths: List<ContractPathData>) {
        specPaths.forEachIndexed { index, contractPathData ->
            val descPath = descriptorSetFileName(File(contractPathData.path), index)
            DescriptorGenerator.generate(contractPathData.path, descPath)
            tempDescriptorSetFiles.add(descPath)
        }
    }

    companion object {
        // Descriptor set files generated for the specs; deleted after test execution
        val tempDescriptorSetFiles : MutableList<String> = mutableListOf()
        val rpcCoverageList : MutableList<RpcCoverage> = mutableListOf()

        // The one name that createTempDescriptorSetFiles writes and getScenariosFrom reads.
        private fun descriptorSetFileName(contractFile: File, index: Int) = "${contractFile.nameWithoutExtension}_$index.pb"

        fun getScenariosFrom(specPaths: List<ContractPathData>): Sequence<GrpcScenario> {
            val features =
                specPaths.mapIndexed { index, contractPathData ->
                    val contractFile = File(contractPathData.path)
                    val pbFileName = descriptorSetFileName(contractFile, index)
                    DescriptorSetBuilder.create(contractFile, pbFileName).build()
                }


            // Streaming mode adds each scenario's extra scenarios after its main ones; otherwise
            // only main scenarios run.
            if (isStreaming()) {
                return features.asSequence().flatMap { feature ->
                    feature.scenarios.flatMap { scenario ->
                        scenario.mainScenarios + scenario.extraScenarios
                    }
                }
            }

            return features.asSequence().flatMap { feature ->
                feature.scenarios.flatMap { scenario ->
                    scenario.mainScenarios
                }
            }
        }

        /**
         * grpcContractTests calls this without the flag, so failure reasons are printed only when
         * a caller passes true.
         */
        fun runTest(test: GrpcScenario, index: Int, shouldLogFailureReason: Boolean = false): GrpcTestRun {
            // The licence is checked in test mode before every scenario runs.
            LicenseResolver.check(LicenseMode.TEST)

            // Numbering is one-based: index 0 is logged with the prefix "1. ".
            log(test.name, "${index + 1}. ")

            val testRun = test.execute()
            val result = testRun.result()
            print("Result: " + if (result.isSuccess()) "PASSED" else "FAILED")

            if (shouldLogFailureReason && !result.isSuccess()) {
                print("Reason: " + failureReason())
                log(result.reportString())
            }

            endTest()

            return testRun
        }
    }
}
