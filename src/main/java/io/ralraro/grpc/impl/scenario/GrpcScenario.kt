/*
 * One RPC of a contract: its operation, its name as declared (types and streaming included), the
 * runnable scenarios for it, and matching against another contract's scenario by that name.
 */
package io.ralraro.grpc.impl.scenario

import com.google.protobuf.Descriptors.MethodDescriptor
import io.ralraro.core.MismatchMessages
import io.ralraro.core.Result
import io.ralraro.core.UnexpectedKeyCheck
import io.ralraro.grpc.core.scenario.GrpcScenario as RunnableScenario

class GrpcScenario(method: MethodDescriptor) {
    private val runnable = listOf(RunnableScenario(method))

    // The full method name the runnable scenario calls.
    val operation = runnable.single().name

    val scenarioName = "$operation(${streamPrefix(method.isClientStreaming)}${method.inputType.fullName})" +
        " returns (${streamPrefix(method.isServerStreaming)}${method.outputType.fullName})"

    private val streaming = method.isClientStreaming || method.isServerStreaming

    val mainScenarios: List<RunnableScenario> = if (streaming) emptyList() else runnable
    val extraScenarios: List<RunnableScenario> = if (streaming) runnable else emptyList()

    // A .proto has no example files, so each RPC is its own one example.
    val examples: List<GrpcScenario> get() = listOf(this)

    fun match(scenarioName: String, mismatchMessages: MismatchMessages, unexpectedKeyCheck: UnexpectedKeyCheck?): Result =
        if (scenarioName == this.scenarioName) Result.Success
        else Result.Failure(mismatchMessages.mismatchMessage(this.scenarioName, scenarioName))

    private fun streamPrefix(isStream: Boolean) = if (isStream) "stream " else ""
}
