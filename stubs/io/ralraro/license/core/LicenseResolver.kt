/*
 * Stand-in for the maker's licence component, which cannot be had here. It refuses every licence;
 * no setting, key or date passes it.
 */
package io.ralraro.license.core

object LicenseResolver {
    fun isLicensed(mode: String): Boolean = false
}
