/*
 * Maps well-known proto import paths to raw download addresses and fetches their text over the
 * network. ProtoFileCache.readProto falls back to fetchRemote when no fresh cached copy exists and
 * passes along the same relative path it was given, so keys here must match those paths exactly.
 * Any name outside the map, and any failed download, yields null rather than an exception.
 */
package io.ralraro.grpc.protocache

import io.ralraro.grpc.impl.logging.GrpcLogger
import java.net.URL

object ProtoUrlRegistry {
    /**
     * Shared prefix for the protobuf well-known types; it points at the main branch, so fetched
     * content follows whatever that branch holds at fetch time.
     */
    private val protobufSrcBase = "https://raw.githubusercontent.com/protocolbuffers/protobuf/main/src"
    private val googleapisBase = "https://raw.githubusercontent.com/googleapis/googleapis/master"
    // The protoUrlBase system property, when set, takes this host's place, e.g. for a local mirror.
    private val rawHost = "https://raw.githubusercontent.com"

    /**
     * Keys are relative import paths and values are full download addresses, most built from the
     * two prefixes above, with the validate and gRPC entries spelled out in full. Lookups are
     * exact string matches, so a path with a leading slash or different letter case is not found.
     */
    val protoUrls = mapOf(
        // Well-known Google protobuf types
        "google/protobuf/empty.proto"             to "$protobufSrcBase/google/protobuf/empty.proto",
        "google/protobuf/timestamp.proto"         to "$protobufSrcBase/google/protobuf/timestamp.proto",
        "google/protobuf/duration.proto"          to "$protobufSrcBase/google/protobuf/duration.proto",
        "google/protobuf/any.proto"               to "$protobufSrcBase/google/protobuf/any.proto",
        "google/protobuf/struct.proto"            to "$protobufSrcBase/google/protobuf/struct.proto",
        "google/protobuf/wrappers.proto"          to "$protobufSrcBase/google/protobuf/wrappers.proto",
        "google/protobuf/field_mask.proto"        to "$protobufSrcBase/google/protobuf/field_mask.proto",
        "google/protobuf/api.proto"               to "$protobufSrcBase/google/protobuf/api.proto",
        "google/protobuf/type.proto"              to "$protobufSrcBase/google/protobuf/type.proto",
        "google/protobuf/source_context.proto"    to "$protobufSrcBase/google/protobuf/source_context.proto",
        "google/protobuf/descriptor.proto"        to "$protobufSrcBase/google/protobuf/descriptor.proto",

        // Google common API types
        "google/api/annotations.proto"            to "$googleapisBase/google/api/annotations.proto",
        "google/api/http.proto"                   to "$googleapisBase/google/api/http.proto",
        "google/api/field_behavior.proto"         to "$googleapisBase/google/api/field_behavior.proto",
        "google/api/resource.proto"               to "$googleapisBase/google/api/resource.proto",
        "google/api/client.proto"                 to "$googleapisBase/google/api/client.proto",
        "google/api/launch_stage.proto"           to "$googleapisBase/google/api/launch_stage.proto",

        // Google RPC support
        "google/rpc/status.proto"                to "$googleapisBase/google/rpc/status.proto",
        "google/rpc/error_details.proto"         to "$googleapisBase/google/rpc/error_details.proto",
        "google/rpc/code.proto"                  to "$googleapisBase/google/rpc/code.proto",

        // Google common types
        "google/type/date.proto"                 to "$googleapisBase/google/type/date.proto",
        "google/type/datetime.proto"             to "$googleapisBase/google/type/datetime.proto",
        "google/type/dayofweek.proto"            to "$googleapisBase/google/type/dayofweek.proto",
        "google/type/latlng.proto"               to "$googleapisBase/google/type/latlng.proto",
        "google/type/money.proto"                to "$googleapisBase/google/type/money.proto",
        "google/type/postal_address.proto"       to "$googleapisBase/google/type/postal_address.proto",
        "google/type/timeofday.proto"            to "$googleapisBase/google/type/timeofday.proto",
        "google/type/color.proto"                to "$googleapisBase/google/type/color.proto",
        "google/type/month.proto"                to "$googleapisBase/google/type/month.proto",
        "google/type/quaternion.proto"           to "$googleapisBase/google/type/quaternion.proto",

        // Long-running operations
        "google/longrunning/operations.proto"    to "$googleapisBase/google/longrunning/operations.proto",

        // Protoc validate
        "validate/validate.proto"                to "https://raw.githubusercontent.com/bufbuild/protoc-gen-validate/main/validate/validate.proto",

        // gRPC services
        "grpc/health/v1/health.proto"            to "https://raw.githubusercontent.com/grpc/grpc-proto/master/grpc/health/v1/health.proto",
        "grpc/reflection/v1alpha/reflection.proto" to "https://raw.githubusercontent.com/grpc/grpc-proto/master/grpc/reflection/v1alpha/reflection.proto",
        "grpc/reflection/v1/reflection.proto"    to "https://raw.githubusercontent.com/grpc/grpc-proto/master/grpc/reflection/v1/reflection.proto"
    )

    /**
     * Tells whether fetchRemote can attempt a download for this name, without any network access.
     */
    fun containsProto(name: String): Boolean {
        return protoUrls.containsKey(name)
    }

    fun fetchRemote(name: String): String? {
        // Unknown names return null before any connection is opened.
        val url: String = protoUrls[name]?.replaceFirst(rawHost, System.getProperty("protoUrlBase") ?: rawHost) ?: return null
        return try {
            // Reads the whole response body into memory in one call; no timeout or size limit is
            // set here.
            val bytes = URL(url).readBytes()
            // Decoded as UTF-8 whatever charset the server reports.
            bytes.toString(Charsets.UTF_8)
        } catch (t: Exception) {
            GrpcLogger.log("Could not fetch $name: ${t.message}", true)
            null
        }
    }

}
