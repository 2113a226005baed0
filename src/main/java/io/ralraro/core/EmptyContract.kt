/*
 * Thrown when a contract that holds no scenarios is asked to match one.
 */
package io.ralraro.core

class EmptyContract : Exception("The contract has no scenarios")
