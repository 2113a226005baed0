/*
 * Prints, per service, how many scenarios ran and how often each response code came back.
 */
package io.ralraro.grpc.core.coverage

class RpcCoverageReport(private val coverageList: List<RpcCoverage>) {
    fun report(): String {
        val text = coverageList.joinToString("") { coverage ->
            "${coverage.serviceName}: ${coverage.rpcResponses.size} scenarios run\n" +
                coverage.rpcResponses.groupingBy { it }.eachCount().entries.joinToString("") { "  ${it.key}: ${it.value}\n" }
        }
        print(text)
        return text
    }
}
