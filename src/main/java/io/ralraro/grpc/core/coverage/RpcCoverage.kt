/*
 * The responses seen for one service's RPCs; Recorder merges a new entry into the one of the
 * same service, else adds it.
 */
package io.ralraro.grpc.core.coverage

data class RpcCoverage(val serviceName: String, val rpcResponses: List<String>, val rpcSpecHashes: List<String>) {
    object Recorder {
        fun record(coverageList: MutableList<RpcCoverage>, coverage: RpcCoverage) {
            val index = coverageList.indexOfFirst { it.serviceName == coverage.serviceName }
            if (index < 0) {
                coverageList.add(coverage)
                return
            }
            val known = coverageList[index]
            coverageList[index] = known.copy(
                rpcResponses = known.rpcResponses + coverage.rpcResponses,
                rpcSpecHashes = known.rpcSpecHashes + coverage.rpcSpecHashes
            )
        }
    }
}
