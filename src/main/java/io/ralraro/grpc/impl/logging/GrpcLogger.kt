/*
 * Logs a message: errors to standard error, the rest to standard output.
 */
package io.ralraro.grpc.impl.logging

object GrpcLogger {
    fun log(message: String, isError: Boolean) {
        if (isError) System.err.println(message) else println(message)
    }
}
