/*
 * Tests running the scenarios against a real gRPC health server on a free port: unary, streaming,
 * unimplemented and undeclared responses, specs sharing a file name, an unreachable server,
 * coverage, and the licence check.
 */
package io.ralraro.grpc

import io.grpc.Server
import io.grpc.ServerBuilder
import io.grpc.protobuf.services.HealthStatusManager
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.grpc.core.coverage.RpcCoverage
import io.ralraro.grpc.core.coverage.RpcCoverageReport
import io.ralraro.grpc.core.util.failureReason
import io.ralraro.grpc.junit.AfterRalraroGrpcContractTestExecutionCallback
import io.ralraro.grpc.junit.RalraroGrpcContractTest
import java.io.File
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/**
 * Each test gets a fresh health server on a system-chosen port, which scenarios read through the
 * port property.
 */
class RunTest {
    private lateinit var server: Server
    /**
     * An object with an empty body compiles only if the interface has no abstract members, so this
     * just gives access to its default methods.
     */
    private val contractTest = object : RalraroGrpcContractTest {}

    @BeforeEach
    fun startServer() {
        // Only the health service is added, so any other service, such as Echo, is answered with
        // UNIMPLEMENTED.
        server = ServerBuilder.forPort(0).addService(HealthStatusManager().healthService).build().start()
        System.setProperty("port", server.port.toString())
    }

    @AfterEach
    fun stopServer() {
        server.shutdownNow()
        // Clearing the properties and running the after-test callback keeps one test's settings
        // and descriptor files from reaching the next.
        System.clearProperty("streaming")
        System.clearProperty("specPaths")
        AfterRalraroGrpcContractTestExecutionCallback().afterTestExecution(null)
    }

    private fun scenarios(spec: String) = listOf(ContractPathData("src/test/resources/$spec")).let {
        // The descriptor files must be written before scenarios can be read from the same specs.
        contractTest.createTempDescriptorSetFiles(it)
        RalraroGrpcContractTest.getScenariosFrom(it).toList()
    }

    @Test
    fun `a served unary RPC passes and one the server does not implement fails with its reason`() {
        // Without the streaming property only the unary Check is returned; Watch appears only in
        // streaming mode.
        val check = scenarios("health.proto").single()
        assertEquals("grpc.health.v1.Health/Check", check.name)
        assertTrue(check.execute().result().isSuccess())
        // A passing run leaves the shared failure reason empty.
        assertEquals("", failureReason())

        val (changedCheck, say) = scenarios("health_changed.proto")
        val undeclared = changedCheck.execute()
        // The server answers with field 1, which the changed contract's response type does not
        // declare, so the run fails listing it.
        assertEquals("grpc.health.v1.Health/Check responded with undeclared fields [1]", undeclared.result().reportString())
        val unimplemented = say.execute()
        // The response recorded for a run is the status code name, here the one the server gives
        // for a service it lacks.
        assertEquals("UNIMPLEMENTED", unimplemented.response())
        // failureReason holds the message of the last run, which is Say's.
        assertTrue(failureReason().startsWith("grpc.health.v1.Echo/Say ended with UNIMPLEMENTED"))
    }

    @Test
    fun `specs that share a file name in different folders each get their own scenarios`(@TempDir dir: File) {
        // The copy shares the file name health.proto with the original in another folder, yet both
        // specs must yield their own scenarios, three names in spec order.
        val changed = File("src/test/resources/health_changed.proto").copyTo(File(dir, "health.proto"))
        val specs = listOf(ContractPathData("src/test/resources/health.proto"), ContractPathData(changed.path))
        contractTest.createTempDescriptorSetFiles(specs)
        assertEquals(
            listOf("grpc.health.v1.Health/Check", "grpc.health.v1.Health/Check", "grpc.health.v1.Echo/Say"),
            RalraroGrpcContractTest.getScenariosFrom(specs).map { it.name }.toList()
        )
    }

    @Test
    fun `streaming mode adds the server-streaming RPC, which passes on its first response`() {
        // Set before the specs are read, since the scenario list depends on it.
        System.setProperty("streaming", "true")
        val watch = scenarios("health.proto").map { it.name }.let { names ->
            assertEquals(listOf("grpc.health.v1.Health/Check", "grpc.health.v1.Health/Watch"), names)
            // The specs are read again to get a runnable Watch after the names have been checked.
            scenarios("health.proto").last()
        }
        // Watch does not end by itself; execute returns after the first streamed response, so the
        // response name is OK.
        val run = watch.execute()
        assertTrue(run.result().isSuccess(), run.result().reportString())
        assertEquals("OK", run.response())
    }

    @Test
    fun `a server that is not running is a failure`() {
        val check = scenarios("health.proto").single()
        // Shut down and awaited, so the call finds nothing listening and closes with UNAVAILABLE
        // before any response.
        server.shutdownNow().awaitTermination()
        val run = check.execute()
        assertFalse(run.result().isSuccess())
        assertEquals("UNAVAILABLE", run.response())
    }

    @Test
    fun `coverage is merged per service and reported`() {
        val coverage = mutableListOf<RpcCoverage>()
        // The hashes play no part in the report, which counts responses only.
        RpcCoverage.Recorder.record(coverage, RpcCoverage("a.A", listOf("OK"), listOf("")))
        RpcCoverage.Recorder.record(coverage, RpcCoverage("b.B", listOf("OK"), listOf("")))
        // Later records for a.A merge into its first entry, so a.A stays ahead of b.B in the list.
        RpcCoverage.Recorder.record(coverage, RpcCoverage("a.A", listOf("UNIMPLEMENTED"), listOf("")))
        RpcCoverage.Recorder.record(coverage, RpcCoverage("a.A", listOf("OK"), listOf("")))
        // For each service the scenario count is its number of responses, followed by each code's
        // count in first-seen order, so OK comes before UNIMPLEMENTED.
        assertEquals(
            "a.A: 3 scenarios run\n  OK: 2\n  UNIMPLEMENTED: 1\nb.B: 1 scenarios run\n  OK: 1\n",
            RpcCoverageReport(coverage).report()
        )
    }

    @Test
    fun `grpcContractTests refuses to run without a licence and the callback deletes the descriptor files`() {
        // grpcContractTests reads its comma-separated spec list from this property.
        System.setProperty("specPaths", "src/test/resources/health.proto")
        val test = contractTest.grpcContractTests().toList().single()
        // The descriptor file is expected in the working directory as soon as the tests are
        // created, before any of them runs.
        assertTrue(File("health_0.pb").exists())
        // LicenseResolver.isLicensed always returns false, so the licence check throws when the
        // test body runs.
        assertThrows<IllegalStateException> { test.executable.execute() }

        // The callback deletes the descriptor files left in the working directory when the tests
        // were created.
        AfterRalraroGrpcContractTestExecutionCallback().afterTestExecution(null)
        assertFalse(File("health_0.pb").exists())
    }
}
