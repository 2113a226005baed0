/*
 * The unexpected-key check that lets undeclared keys pass.
 */
package io.ralraro.core.pattern

import io.ralraro.core.UnexpectedKeyCheck

object IgnoreUnexpectedKeys : UnexpectedKeyCheck
