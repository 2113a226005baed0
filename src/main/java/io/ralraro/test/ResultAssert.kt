/*
 * Asserts on a Result: isSuccess throws an AssertionError carrying the failure's report.
 */
package io.ralraro.test

import io.ralraro.core.Result

class ResultAssert(private val result: Result) {
    fun isSuccess() {
        if (!result.isSuccess())
            throw AssertionError(result.reportString())
    }

    companion object {
        fun assertThat(result: Result): ResultAssert = ResultAssert(result)
    }
}
