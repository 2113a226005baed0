/*
 * One runnable test of one RPC: calls it on the server at the host and port system properties
 * with the request type's default message, built from the descriptor, and checks the response.
 * A streaming call sends the one request, half-closes, takes the first response and cancels.
 */
package io.ralraro.grpc.core.scenario

import com.google.protobuf.Descriptors.MethodDescriptor
import com.google.protobuf.DynamicMessage
import io.grpc.CallOptions
import io.grpc.ClientCall
import io.grpc.ManagedChannelBuilder
import io.grpc.Metadata
import io.grpc.MethodDescriptor.MethodType
import io.grpc.Status
import io.grpc.protobuf.ProtoUtils
import io.ralraro.core.Result
import io.ralraro.grpc.core.runner.GrpcTestRun
import io.ralraro.grpc.core.util.lastFailureReason
import java.util.concurrent.LinkedBlockingQueue
import io.grpc.MethodDescriptor as CallDescriptor

/**
 * Fixed at construction, so one instance can be executed repeatedly; each run opens and shuts down
 * its own channel.
 */
class GrpcScenario(private val method: MethodDescriptor) {
    val serviceName: String = method.service.fullName
    /**
     * The gRPC full method name, for example grpc.health.v1.Health/Check, which is both the
     * scenario's name and the path the call is sent to.
     */
    val name = "$serviceName/${method.name}"
    val request: DynamicMessage = DynamicMessage.getDefaultInstance(method.inputType)

    private val streaming = method.isClientStreaming || method.isServerStreaming

    private val callDescriptor = CallDescriptor.newBuilder<DynamicMessage, DynamicMessage>()
        .setType(
            when {
                // Bidirectional is tested first, because a method with both flags would otherwise
                // take the client-streaming branch.
                method.isClientStreaming && method.isServerStreaming -> MethodType.BIDI_STREAMING
                method.isClientStreaming -> MethodType.CLIENT_STREAMING
                method.isServerStreaming -> MethodType.SERVER_STREAMING
                else -> MethodType.UNARY
            }
        )
        .setFullMethodName(name)
        .setRequestMarshaller(ProtoUtils.marshaller(request))
        .setResponseMarshaller(ProtoUtils.marshaller(DynamicMessage.getDefaultInstance(method.outputType)))
        .build()

    fun execute(): GrpcTestRun {
        // The port property must hold a number; a missing or non-numeric value throws before any
        // call is made.
        val channel = ManagedChannelBuilder
            .forAddress(System.getProperty("host", "localhost"), System.getProperty("port").toInt())
            .usePlaintext().build()
        try {
            // The listener hands on each response, then the closing status.
            val events = LinkedBlockingQueue<Any>()
            val call = channel.newCall(callDescriptor, CallOptions.DEFAULT)
            call.start(object : ClientCall.Listener<DynamicMessage>() {
                override fun onMessage(message: DynamicMessage) { events.add(message) }
                override fun onClose(status: Status, trailers: Metadata) { events.add(status) }
            }, Metadata())
            // gRPC hands responses to onMessage only once they are requested, and one is enough
            // because only the first response is used.
            call.request(1)
            call.sendMessage(request)
            call.halfClose()

            // Blocks until the listener, called on a gRPC thread, queues the first event: a
            // response, or the status when the call closed without one.
            val first = events.take()
            val response = first as? DynamicMessage
            val status = when {
                // No response came, so the first event is the closing status, for example
                // UNAVAILABLE when nothing listens on the port.
                response == null -> first as Status
                // A stream need not close by itself, so its first response counts as OK and the
                // call is cancelled instead of awaited.
                streaming -> Status.OK.also { call.cancel("first response taken", null) }
                else -> events.take() as Status
            }
            // Response fields whose numbers the output type does not declare are kept as unknown
            // fields, and their numbers are reported, as in [1].
            val undeclared = response?.unknownFields?.asMap()?.keys.orEmpty()
            val result = when {
                !status.isOk -> Result.Failure("$name ended with ${status.code}: ${status.description}")
                undeclared.isNotEmpty() -> Result.Failure("$name responded with undeclared fields $undeclared")
                else -> Result.Success
            }
            // Success reports an empty string, so a passing run clears the previous run's reason.
            lastFailureReason = result.reportString()
            return GrpcTestRun(result, status.code.name)
        } finally {
            channel.shutdownNow()
        }
    }
}
