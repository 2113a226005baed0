/*
 * Decides how a match treats keys that the contract does not declare.
 */
package io.ralraro.core

interface UnexpectedKeyCheck
