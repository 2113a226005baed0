/*
 * After test execution, deletes the generated descriptor files and reports the RPC coverage
 * gathered in RalraroGrpcContractTest's shared lists, then clears the coverage so that the next
 * test class reports only its own.
 */
package io.ralraro.grpc.junit

import io.ralraro.grpc.core.coverage.RpcCoverageReport
import java.io.File
import org.junit.jupiter.api.extension.AfterTestExecutionCallback
import org.junit.jupiter.api.extension.ExtensionContext

class AfterRalraroGrpcContractTestExecutionCallback : AfterTestExecutionCallback {
    override fun afterTestExecution(context: ExtensionContext?) {
        // Missing files are ignored, since delete just returns false.
        RalraroGrpcContractTest.tempDescriptorSetFiles.forEach { tempDescriptorSetFile -> File(tempDescriptorSetFile).delete() }
        RpcCoverageReport(RalraroGrpcContractTest.rpcCoverageList).report()
        RalraroGrpcContractTest.rpcCoverageList.clear()
    }
}
