/*
 * The run of one scenario: its result and the call's status code name, which coverage records.
 */
package io.ralraro.grpc.core.runner

import io.ralraro.core.Result

class GrpcTestRun(private val result: Result, private val response: String) {
    fun result(): Result = result

    fun response(): String = response
}
