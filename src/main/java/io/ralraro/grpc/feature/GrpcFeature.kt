/*
 * Holds a gRPC contract's scenarios and finds which of them match an incoming scenario.
 * matchRequest rejects an empty contract, matchAll pairs each scenario that shares the incoming
 * operation with its match result, and matchRequest then narrows that list.
 */
package io.ralraro.grpc.feature

import io.ralraro.core.DefaultMismatchMessages
import io.ralraro.core.EmptyContract
import io.ralraro.core.IFeature
import io.ralraro.core.MismatchMessages
import io.ralraro.core.NewAndOldContractRequestMismatches
import io.ralraro.core.Result
import io.ralraro.core.UnexpectedKeyCheck
import io.ralraro.core.pattern.IgnoreUnexpectedKeys
import io.ralraro.grpc.impl.scenario.GrpcScenario

data class GrpcFeature(val scenarios: List<GrpcScenario>) : IFeature {
    fun getExamples(): List<GrpcScenario> {
        return scenarios.flatMap { it.examples }
    }

    fun matchRequest(
        scenario: GrpcScenario,
        mismatchMessages: MismatchMessages = NewAndOldContractRequestMismatches
    ): List<Pair<GrpcScenario, Result>> {
        if (scenarios.isEmpty())
            throw EmptyContract()

        val results = matchAll(scenario, mismatchMessages, IgnoreUnexpectedKeys)

        val successfulMatches = results.filter { it.second.isSuccess() }

        // Prefer successful matches; otherwise keep the failures that are not fluffy
        return successfulMatches.takeIf { it.isNotEmpty() }
                ?: results.filter { it.second is Result.Success || !it.second.isFluffy() }
    }

    private fun matchAll(scenario: GrpcScenario, mismatchMessages: MismatchMessages = DefaultMismatchMessages, unexpectedKeyCheck: UnexpectedKeyCheck? = null): List<Pair<GrpcScenario, Result>> {
        // Only scenarios with an equal operation are tried; if none share it, the result is empty.
        val candidateScenarios: List<GrpcScenario> = scenarios.filter {
            it.operation == scenario.operation
        }

        // Each candidate is matched against the incoming scenario's name, and zip keeps every
        // candidate next to its own result.
        return candidateScenarios.zip(candidateScenarios.map { candidateScenario -> candidateScenario.match(scenario.scenarioName, mismatchMessages, unexpectedKeyCheck) })
    }
}
