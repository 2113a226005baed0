/*
 * Holds the path of one contract spec file.
 */
package io.ralraro.core.utilities

data class ContractPathData(val path: String)
