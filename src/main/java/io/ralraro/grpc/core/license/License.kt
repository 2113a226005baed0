/*
 * The licence check made before each scenario runs: asks LicenseResolver for the mode and throws
 * when the licence is refused.
 */
package io.ralraro.grpc.core.license

import io.ralraro.license.core.LicenseResolver

enum class LicenseMode { TEST }

fun LicenseResolver.check(mode: LicenseMode) {
    if (!isLicensed(mode.name))
        throw IllegalStateException("No valid licence for mode $mode")
}
