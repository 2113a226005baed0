/*
 * Words a mismatch between an expected and an actual value, plainly or for a new contract's
 * request checked against an old contract.
 */
package io.ralraro.core

interface MismatchMessages {
    fun mismatchMessage(expected: String, actual: String): String
}

object DefaultMismatchMessages : MismatchMessages {
    override fun mismatchMessage(expected: String, actual: String): String =
        "Expected $expected, but got $actual"
}

object NewAndOldContractRequestMismatches : MismatchMessages {
    override fun mismatchMessage(expected: String, actual: String): String =
        "The new contract's request is $actual, but the old contract has $expected"
}
