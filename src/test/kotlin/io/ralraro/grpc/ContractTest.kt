/*
 * Tests the contract side: descriptor generation with a fetched import, protoc failures, the proto
 * cache and registry, and matching one contract's scenarios against another's.
 */
package io.ralraro.grpc

import com.sun.net.httpserver.HttpServer
import io.ralraro.core.EmptyContract
import io.ralraro.core.Result
import io.ralraro.grpc.core.descriptor.DescriptorGenerator
import io.ralraro.grpc.core.parser.DescriptorSetBuilder
import io.ralraro.grpc.feature.GrpcFeature
import io.ralraro.grpc.protocache.ProtoFileCache
import io.ralraro.grpc.protocache.ProtoUrlRegistry
import java.io.File
import java.net.InetSocketAddress
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/**
 * Descriptor files go into a fresh temporary folder per test, and tests that start the mirror
 * point protoUrlBase at it, which clearMirror removes afterwards.
 */
class ContractTest {
    @TempDir
    lateinit var dir: File

    /**
     * The exact text the mirror serves, compared whole with what the cache returns in the first
     * test.
     */
    private val dateProto = "syntax = \"proto3\";\npackage google.type;\nmessage Date { int32 year = 1; int32 month = 2; int32 day = 3; }\n"

    @AfterEach
    fun clearMirror() {
        System.clearProperty("protoUrlBase")
    }

    private fun feature(specPath: String): GrpcFeature {
        // The .pb is named after the spec and written into the temporary folder, so it is removed
        // along with that folder.
        val pbFile = File(dir, File(specPath).nameWithoutExtension + ".pb").path
        DescriptorGenerator.generate(specPath, pbFile)
        return DescriptorSetBuilder.create(File(specPath), pbFile).build()
    }

    /**
     * Port 0 lets the system pick a free port, and only the date.proto path is served, so any
     * other name gets the server's not-found reply.
     */
    private fun mirror(): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/googleapis/googleapis/master/google/type/date.proto") { exchange ->
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write(dateProto.toByteArray()) }
        }
        start()
        // address.port is the port actually bound, which the fetched URLs must use.
        System.setProperty("protoUrlBase", "http://127.0.0.1:${address.port}")
    }

    @Test
    fun `a spec importing a registry proto is built from the fetched import, then served from the cache`() {
        // Removes any copy an earlier run left in the home folder, so the build has to fetch the
        // import from the mirror.
        File(System.getProperty("user.home"), ".ralraro-grpc-cache/proto-cache/google_type_date.proto").delete()
        val spec = File(dir, "calendar.proto").apply {
            writeText("syntax = \"proto3\";\npackage demo;\nimport \"google/type/date.proto\";\nservice Calendar { rpc Next(google.type.Date) returns (stream google.type.Date); }\n")
        }
        val server = mirror()
        // The mirror is stopped before the assertions, so the final cache read cannot have come
        // over HTTP.
        val scenario = try { feature(spec.path).scenarios.single() } finally { server.stop(0) }

        assertEquals("demo.Calendar/Next", scenario.operation)
        assertEquals("demo.Calendar/Next(google.type.Date) returns (stream google.type.Date)", scenario.scenarioName)
        // Next streams its response, so its runnable scenario lands among the extra ones and the
        // main list stays empty.
        assertEquals(listOf("demo.Calendar/Next"), scenario.extraScenarios.map { it.name })
        assertTrue(scenario.mainScenarios.isEmpty())
        assertEquals(dateProto, ProtoFileCache.readProto("google/type/date.proto"))
    }

    @Test
    fun `protoc's own error is thrown for a broken spec and a missing import`() {
        val broken = File(dir, "broken.proto").apply { writeText("syntax = \"proto3\";\nmessage {\n") }
        // protoc's output is carried in the exception message, so the file and line of the syntax
        // error show through.
        assertTrue(assertThrows<IllegalStateException> { feature(broken.path) }.message!!.contains("broken.proto:2"))
        val missing = File(dir, "missing.proto").apply { writeText("syntax = \"proto3\";\nimport \"nowhere/none.proto\";\n") }
        // The import is not beside the spec, and protoc's own complaint naming it is expected in
        // the message.
        assertTrue(assertThrows<IllegalStateException> { feature(missing.path) }.message!!.contains("nowhere/none.proto"))
    }

    @Test
    fun `the registry gives null for an unknown name and for a failed download`() {
        // An unknown name gives null even with no mirror running.
        assertNull(ProtoUrlRegistry.fetchRemote("unknown/thing.proto"))
        val server = mirror()
        try {
            // The mirror serves only date.proto, so fetching money.proto fails and gives null.
            assertNull(ProtoUrlRegistry.fetchRemote("google/type/money.proto"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `matchRequest tells an unchanged RPC, a changed one, an unknown operation and an empty contract`() {
        val health = feature("src/test/resources/health.proto")
        val changed = feature("src/test/resources/health_changed.proto")
        // health.proto is expected to declare exactly Check and then Watch.
        val (check, watch) = health.scenarios
        assertEquals(listOf(check, watch), health.getExamples())

        assertEquals(listOf(check to Result.Success), health.matchRequest(check))
        // The changed contract keeps the Check operation but swaps its types, so the name
        // comparison fails with the new-versus-old wording.
        val mismatch = health.matchRequest(changed.scenarios.first()).single().second
        assertEquals(
            "The new contract's request is grpc.health.v1.Health/Check(grpc.health.v1.Probe) returns (grpc.health.v1.Bare)," +
                " but the old contract has grpc.health.v1.Health/Check(grpc.health.v1.HealthCheckRequest) returns (grpc.health.v1.HealthCheckResponse)",
            mismatch.reportString()
        )
        // An operation the old contract lacks gives an empty list, not a failure.
        assertTrue(health.matchRequest(changed.scenarios.last()).isEmpty())
        // A feature with no scenarios throws EmptyContract instead of answering.
        assertThrows<EmptyContract> { GrpcFeature(emptyList()).matchRequest(check) }
    }
}
