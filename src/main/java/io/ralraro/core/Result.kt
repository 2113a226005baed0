/*
 * The outcome of a match or a test run: a success, or a failure carrying its message and whether
 * it is fluffy (a weak mismatch that a stronger result may outweigh).
 */
package io.ralraro.core

sealed class Result {
    object Success : Result()

    data class Failure(val message: String, val fluffy: Boolean = false) : Result()

    fun isSuccess(): Boolean = this is Success

    fun isFluffy(): Boolean = this is Failure && fluffy

    fun reportString(): String = if (this is Failure) message else ""
}
