/*
 * Marks a contract's feature: the scenarios read from one spec.
 */
package io.ralraro.core

interface IFeature
