/*
 * Settings read from system properties (specPaths, streaming), console output, and the failure
 * reason of the scenario that has just been executed.
 */
package io.ralraro.grpc.core.util

import io.ralraro.core.utilities.ContractPathData

// Set by GrpcScenario.execute; empty when the last scenario passed or has ended.
internal var lastFailureReason = ""

fun specPaths(): List<ContractPathData> =
    System.getProperty("specPaths", "").split(",").filter(String::isNotBlank).map { ContractPathData(it.trim()) }

fun isStreaming(): Boolean = System.getProperty("streaming").toBoolean()

fun log(message: String, prefix: String = "") = println(prefix + message)

fun print(message: String) = println(message)

fun failureReason(): String = lastFailureReason

fun endTest() {
    lastFailureReason = ""
}
